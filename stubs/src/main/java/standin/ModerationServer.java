// Stand-in for the HTTP moderation service that AIModerationUtil calls: answers POST requests on
// 127.0.0.1 with {"results":[{"flagged":…,"categories":{…}}]}, each category true when the input
// contains one of that category's words in the word-list file. A missing bearer key gets 401.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.Yaml;

public final class ModerationServer {
    private ModerationServer() {
    }

    /** java -cp brateria-standin-server.jar standin.ModerationServer PORT WORDS_FILE */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp brateria-standin-server.jar standin.ModerationServer PORT WORDS_FILE");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Moderation stand-in listening on http://127.0.0.1:" + args[0] + "/v1/moderations");
    }

    /** The word-list file maps each category to its words, e.g. hate: [word, …]. */
    public static HttpServer start(int port, File wordsFile) throws IOException {
        Map<String, List<String>> words;
        try (Reader reader = Files.newBufferedReader(wordsFile.toPath())) {
            words = new Yaml().load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                // Any non-empty bearer key passes, since its value is never checked, whereas a
                // real service answers 401 for a key it did not issue.
                if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                    send(exchange, 401, "{\"error\":{\"message\":\"No API key provided\"}}");
                } else {
                    send(exchange, 200, moderate(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), words));
                }
            }
        });
        server.start();
        return server;
    }

    /** The input is a string, or an array of {"type":"text","text":…} parts. */
    private static String moderate(String body, Map<String, List<String>> words) {
        JsonElement input = JsonParser.parseString(body).getAsJsonObject().get("input");
        StringBuilder text = new StringBuilder();
        if (input.isJsonArray()) {
            for (JsonElement part : input.getAsJsonArray()) {
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) {
                    text.append(part.getAsJsonObject().get("text").getAsString()).append(' ');
                }
            }
        } else {
            text.append(input.getAsString());
        }
        String lower = text.toString().toLowerCase(Locale.ROOT);
        JsonObject categories = new JsonObject();
        boolean flagged = false;
        for (Map.Entry<String, List<String>> category : words.entrySet()) {
            boolean hit = category.getValue().stream().anyMatch(word -> lower.contains(word.toLowerCase(Locale.ROOT)));
            categories.addProperty(category.getKey(), hit);
            flagged |= hit;
        }
        JsonObject result = new JsonObject();
        result.addProperty("flagged", flagged);
        result.add("categories", categories);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject response = new JsonObject();
        response.add("results", results);
        return response.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
