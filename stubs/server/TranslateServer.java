// Stand-in for the translation server, which cannot be had here: a small JDK-only HTTP server on
// loopback answering POST /v2/translate {"source","target","texts":[...],"key"} with
// {"result":{"texts":[...]}}, one entry per text received, each that text marked with the target
// language ("[fr] text"). A request without texts gets an empty list.
// Alone: java stubs/server/TranslateServer.java 8765   (the port of the app's translate_server_url)
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TranslateServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/translate", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String target = stringAfter(body, "\"target\"");
            StringBuilder out = new StringBuilder("{\"result\":{\"texts\":[");
            List<String> texts = stringsAfter(body, "\"texts\"");
            for (int i = 0; i < texts.size(); i++) {
                if (i > 0) out.append(',');
                quote(out, "[" + target + "] " + texts.get(i));
            }
            byte[] reply = out.append("]}}").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(reply);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("translation stand-in on http://127.0.0.1:" + port + "/v2/translate");
    }

    // the JSON string value of a key, or "" when absent
    private static String stringAfter(String json, String key) {
        int[] pos = {valueStart(json, key)};
        return pos[0] >= 0 && json.charAt(pos[0]) == '"' ? readString(json, pos) : "";
    }

    // the JSON array of strings of a key, empty when absent
    private static List<String> stringsAfter(String json, String key) {
        List<String> list = new ArrayList<>();
        int[] pos = {valueStart(json, key)};
        if (pos[0] < 0 || json.charAt(pos[0]) != '[') return list;
        pos[0]++;
        while (pos[0] < json.length()) {
            char c = json.charAt(pos[0]);
            if (c == ']') break;
            if (c == '"') list.add(readString(json, pos));
            else pos[0]++;
        }
        return list;
    }

    private static int valueStart(String json, String key) {
        int i = json.indexOf(key);
        if (i < 0) return -1;
        i = json.indexOf(':', i + key.length()) + 1;
        while (i > 0 && i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        return i > 0 && i < json.length() ? i : -1;
    }

    // reads the string starting at the quote at pos[0], leaving pos[0] after its closing quote
    private static String readString(String json, int[] pos) {
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        for (; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(e);
            }
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
