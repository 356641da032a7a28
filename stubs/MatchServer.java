/*
 * Stand-in for the match server, which is not part of this project. BubbleSender POSTs the app's
 * messages to it (TcxBubble.answer's send block, setBeat's heartbeat, live frames, and ScoreService's
 * score changes and broadcasts). This replacement listens on 127.0.0.1 and takes JSON POSTs on any
 * path. It checks the key headers that cloud targets carry (apikey, Authorization: Bearer) against the
 * key it was started with, and prints each body it accepts, with its path.
 *
 *   java stubs/MatchServer.java <port> [key]
 *
 * Answers: 204 for a JSON body whose key headers match the key (a request without key headers, as a
 * LAN target sends, needs none); 401 for a wrong key; 400 for a body that is not JSON; 405 for
 * anything but POST.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class MatchServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/MatchServer.java <port> [key]");
            System.exit(2);
        }
        final String key = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                String path = exchange.getRequestURI().getPath();
                int status;
                if (!"POST".equals(exchange.getRequestMethod())) status = 405;
                else if (!keyMatches(exchange, key)) status = 401;
                else if (!new Json(body).valid()) status = 400;
                else {
                    status = 204;
                    System.out.println("POST " + path + " " + body);
                }
                if (status != 204) System.err.println(status + " " + exchange.getRequestMethod() + " " + path);
                exchange.sendResponseHeaders(status, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("match server on http://127.0.0.1:" + server.getAddress().getPort()
                + (key != null ? " with a key" : " without a key"));
    }

    /** A request without key headers needs none; each one it carries must name the server's key. */
    private static boolean keyMatches(HttpExchange exchange, String key) {
        String apikey = exchange.getRequestHeaders().getFirst("apikey");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (apikey == null && auth == null) return true;
        if (key == null) return false;
        return (apikey == null || apikey.equals(key)) && (auth == null || auth.equals("Bearer " + key));
    }

    /** A syntax check of one JSON text (RFC 8259), surrounded by optional whitespace. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        boolean valid() {
            try {
                value();
                space();
                return i == s.length();
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                return false;
            }
        }

        private void value() {
            space();
            char c = s.charAt(i);
            if (c == '{') members('}', true);
            else if (c == '[') members(']', false);
            else if (c == '"') string();
            else if (c == '-' || (c >= '0' && c <= '9')) number();
            else if (!word("true") && !word("false") && !word("null")) throw new IllegalArgumentException();
        }

        /** An object's members or an array's elements, from the opening bracket to the closing one. */
        private void members(char close, boolean object) {
            i++;
            space();
            if (s.charAt(i) == close) { i++; return; }
            while (true) {
                if (object) {
                    space();
                    if (s.charAt(i) != '"') throw new IllegalArgumentException();
                    string();
                    space();
                    expect(':');
                }
                value();
                space();
                if (s.charAt(i) == close) { i++; return; }
                expect(',');
            }
        }

        private void string() {
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return;
                if (c < 0x20) throw new IllegalArgumentException();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        for (int k = 0; k < 4; k++) {
                            if (Character.digit(s.charAt(i++), 16) < 0) throw new IllegalArgumentException();
                        }
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalArgumentException();
                    }
                }
            }
        }

        private void number() {
            if (s.charAt(i) == '-') i++;
            if (s.charAt(i) == '0') i++;
            else digits();
            if (i < s.length() && s.charAt(i) == '.') { i++; digits(); }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                i++;
                if (s.charAt(i) == '+' || s.charAt(i) == '-') i++;
                digits();
            }
        }

        private void digits() {
            int start = i;
            while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
            if (i == start) throw new IllegalArgumentException();
        }

        private boolean word(String w) {
            if (!s.startsWith(w, i)) return false;
            i += w.length();
            return true;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException();
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }
    }
}
