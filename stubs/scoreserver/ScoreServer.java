// Stand-in for the game's score server, which can't be had: it keeps the uploads in memory and answers
// upload.aspx, download.aspx and sure.aspx in the format that HighScoreCanvas reads.
// Start: java stubs/scoreserver/ScoreServer.java PORT   (listens on 127.0.0.1:PORT, one printed line a request)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ScoreServer {
    record Upload(int id, String phone, String mc, String gameId, int score, String name) {
    }

    static final String PRIZE_TEXT = "The best score of the week wins a prize.\\nThe winner is called at the phone number given.";
    static final List<Upload> uploads = new ArrayList<>();
    static final List<String> claims = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scorewithprize/upload.aspx", exchange -> serve(exchange, ScoreServer::upload));
        server.createContext("/scorewithprize/download.aspx", exchange -> serve(exchange, ScoreServer::download));
        server.createContext("/scorewithprize/sure.aspx", exchange -> serve(exchange, ScoreServer::sure));
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    /** Answers the form body that the phone posted, and prints the request and the answer on one line. */
    static void serve(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), field.substring(equals + 1));
            }
        }
        String answer = handler.apply(fields);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body + " -> " + answer.replace("\r\n", " "));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** str is "ZZ 0*SCO_<mc>_<gameid>_<model>_<score>_<name>_<password>"; the name may hold '_'. */
    static synchronized String upload(Map<String, String> fields) {
        String str = fields.getOrDefault("str", "");
        String[] parts = str.substring(str.indexOf("SCO_") + 4).split("_", 5);
        if (parts.length < 5 || parts[4].lastIndexOf('_') < 0) {
            return "ERROR";
        }
        String name = parts[4].substring(0, parts[4].lastIndexOf('_'));
        Upload upload = new Upload(uploads.size() + 1, fields.get("phone"), parts[0], parts[1], Integer.parseInt(parts[3]), name);
        uploads.add(upload);
        return "OK account " + upload.id();
    }

    static synchronized String download(Map<String, String> fields) {
        String gameId = fields.get("gameid");
        String mc = fields.get("mc");
        int score = Integer.parseInt(fields.getOrDefault("score", "0"));
        List<Upload> ranked = uploads.stream().filter(u -> u.gameId().equals(gameId))
                .sorted(Comparator.comparingInt(Upload::score).reversed()).toList();
        Upload best = ranked.stream().filter(u -> u.mc().equals(mc)).findFirst().orElse(null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ranked.size() && i < 5; i++) {
            rows.append(i + 1).append('|').append(ranked.get(i).name()).append('|').append(ranked.get(i).score()).append('|');
        }
        long wouldTake = ranked.stream().filter(u -> u.score() > score).count() + 1;
        String winners = ranked.isEmpty() ? "" : "Winners:\\n" + ranked.get(0).name() + " " + ranked.get(0).score();
        return "T:|" + (best == null ? 0 : best.score()) + "\r\n"
                + "T:" + (best == null ? 0 : ranked.indexOf(best) + 1) + "|" + wouldTake + "\r\n"
                + "T:" + rows + "\r\n"
                + "PA:" + (best == null ? 0 : best.id()) + "|" + (best != null && ranked.get(0) == best ? 1 : 0) + "|" + winners + "\r\n"
                + "RA:\r\n"
                + PRIZE_TEXT;
    }

    static synchronized String sure(Map<String, String> fields) {
        claims.add(fields.get("phone") + " " + fields.get("id"));
        return "OK";
    }
}
