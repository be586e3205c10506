// Stand-in for the Nokia UI API's FullCanvas, which belongs to the phone and is served by no registry:
// a plain MIDP Canvas that takes the whole screen, with only what HighScoreCanvas needs of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
