// Stand-in for the Evertec terminal's HTTP service (the T650's local service, or the terminal reached
// by ip:port): POST /<transactionType> with a JSON body; the reply is the request's own fields plus
// approval_code and response_message, decided from what was sent:
//   /logon                          -> "00" APPROVED., with a new session_id
//   session_id not one it issued    -> "INVALID SESSION ID."
//   /void                           -> "00" when target_reference is an approved reference (voids it),
//                                      else "TRANSACTION NOT FOUND."
//   amounts.total above 1000        -> "05" DECLINED.
//   same terminal_id and amounts as the last approved one, force_duplicate not "yes"
//                                   -> "DUPLICATED TRANSACTION."
//   anything else                   -> "00" APPROVED. (its reference is kept for a later void)
// Run: java stubs/devices/EvertecTerminalService.java [port]   (the T650 path uses 2030)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvertecTerminalService {
    static final Set<String> sessions = new HashSet<>();
    static final Set<String> approved = new HashSet<>();
    static final Map<String, String> lastAmounts = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2030;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String type = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST /" + type + " API_Key=" + exchange.getRequestHeaders().getFirst("API_Key") + " " + body);
            byte[] answer;
            synchronized (EvertecTerminalService.class) {
                answer = write(answer(type, (Map<String, Object>) new Json(body).value())).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("EvertecTerminalService listening on 127.0.0.1:" + port);
    }

    static Map<String, Object> answer(String type, Map<String, Object> request) {
        Map<String, Object> reply = new LinkedHashMap<>(request);
        String amounts = request.containsKey("amounts") ? write(request.get("amounts")) : null;
        String terminal = String.valueOf(request.get("terminal_id"));
        if (type.equals("logon")) {
            String session = "S" + (sessions.size() + 1);
            sessions.add(session);
            reply.put("session_id", session);
            return result(reply, "00", "APPROVED.");
        }
        if (!sessions.contains(String.valueOf(request.get("session_id")))) {
            return result(reply, "03", "INVALID SESSION ID.");
        }
        if (type.equals("void")) {
            return approved.remove(String.valueOf(request.get("target_reference")))
                    ? result(reply, "00", "APPROVED.") : result(reply, "25", "TRANSACTION NOT FOUND.");
        }
        // Any total above 1000 is declined with 05 in this stub, whatever the card or account. In
        // a real card payment, approval or decline comes from the card issuer, not from a fixed
        // amount limit.
        if (amounts != null && total(request.get("amounts")) > 1000) {
            return result(reply, "05", "DECLINED.");
        }
        if (amounts != null && amounts.equals(lastAmounts.get(terminal)) && !"yes".equals(request.get("force_duplicate"))) {
            return result(reply, "94", "DUPLICATED TRANSACTION.");
        }
        if (amounts != null) {
            lastAmounts.put(terminal, amounts);
        }
        approved.add(String.valueOf(request.get("reference")));
        return result(reply, "00", "APPROVED.");
    }

    static double total(Object amounts) {
        Object total = amounts instanceof Map ? ((Map<?, ?>) amounts).get("total") : amounts;
        try {
            return Double.parseDouble(String.valueOf(total));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> result(Map<String, Object> reply, String code, String message) {
        reply.put("approval_code", code);
        reply.put("response_message", message);
        return reply;
    }

    static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object o : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(write(o));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects, arrays, strings, numbers (kept as their text), true/false/null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                while (s.charAt(i) != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                    skip();
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                while (s.charAt(i) != ']') {
                    list.add(value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                    skip();
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (d == 'n') {
                            d = '\n';
                        } else if (d == 't') {
                            d = '\t';
                        }
                    }
                    out.append(d);
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : new Number(word);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }

    /** A JSON number, written back exactly as it was read. */
    record Number(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
