// Stands in for the BIT card service (/LAT2/) that the BIT SDK (com.welretec.bitclient.BitApiService) calls:
// GeneraComando, MuestraSaldo, Inspeccion, InspeccionManual, Bloqueo and CheckLNManual, query parameters in and
// KEY=value lines out. A card session per JSESSIONID cookie; the card is learnt from its answer to the GET UID
// command relayed through the phone (STATUS=AF, CMD); card data, black list and irregularity rule come from
// /cards.json. Locks and registered inspections are kept until stop().
package standins;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BitServiceStandIn {

    /** A request received: the operation (path), its query parameters and the answer sent. */
    public static final class Call {
        public final String op;
        public final Map<String, String> params;
        public final String answer;

        Call(String op, Map<String, String> params, String answer) {
            this.op = op;
            this.params = params;
            this.answer = answer;
        }
    }

    private static final class Session {
        Cards.Card card;
        String counter;
    }

    private static final String GET_UID = "FFCA000000";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([A-Z0-9]+)");

    private static HttpServer server;
    private static Cards data;
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Set<String> registered = new HashSet<>();
    private static final List<Call> calls = new ArrayList<>();
    private static int counter;

    public static synchronized void start(int port) throws IOException {
        data = Cards.load();
        sessions.clear();
        registered.clear();
        calls.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/LAT2/", BitServiceStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The requests received since start(), oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/LAT2/".length());
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean token = auth != null && !auth.replaceFirst("^Bearer", "").trim().isEmpty();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher id = SESSION.matcher(cookie == null ? "" : cookie);
        String answer;
        synchronized (BitServiceStandIn.class) {
            Session session = id.find() ? sessions.get(id.group(1)) : null;
            answer = answer(op, params, token, session, exchange.getResponseHeaders());
            calls.add(new Call(op, params, answer));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String op, Map<String, String> params, boolean token, Session session, Headers out) {
        String cardAnswer = params.containsKey("respuesta") ? params.get("respuesta") : params.get("respuestaTarjeta");
        Cards.Card card = cardAnswer != null && cardAnswer.endsWith("9000")
                ? data.card(cardAnswer.substring(0, cardAnswer.length() - 4)) : null;
        switch (op) {
            case "GeneraComando":
                if (cardAnswer == null) {
                    if (!token && "true".equals(params.get("OpInspeccion"))) return "STATUS=A1";
                    if (!params.containsKey("tdSalePoint")) return "STATUS=EF\nErrDescriptionIface=B0";
                    String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    sessions.put(sessionId, new Session());
                    out.add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/LAT2");
                    return "STATUS=AF\nCMD=" + GET_UID;
                }
                if (session == null) return "STATUS=A0";
                if (card == null) return "STATUS=EF\nErrDescriptionOp=81";
                session.card = card;
                return "STATUS=00";
            case "MuestraSaldo":
                if (session == null) return "STATUS=A0";
                if (session.card == null) return "STATUS=EF\nErrDescriptionOp=80";
                return balance(session.card);
            case "Inspeccion":
                if (!token) return "STATUS=A1";
                if (session == null) return "STATUS=A0";
                if (params.containsKey("ResultadoInsp")) {
                    if (session.counter == null) return "STATUS=EF\nErrDescriptionIface=B1";
                    return register(session.counter, params);
                }
                if (!params.containsKey("NumeroViajeros")) return "STATUS=EF\nErrDescriptionIface=B0";
                if (cardAnswer == null) return "STATUS=AF\nCMD=" + GET_UID;
                if (card == null) return "STATUS=EF\nErrDescriptionOp=81";
                session.card = card;
                session.counter = String.format("%08d", ++counter);
                return inspection(card, session.counter, Integer.parseInt(params.get("NumeroViajeros")));
            case "InspeccionManual":
                if (!token) return "STATUS=A1";
                String operationCounter = params.get("OperationCounter");
                return register(operationCounter != null ? operationCounter : String.format("%08d", ++counter), params);
            case "Bloqueo":
                if (!token) return "STATUS=A1";
                if (session == null) return "STATUS=A0";
                String action = params.get("Accion");
                if (!"LOCK".equals(action) && !"UNLOCK".equals(action)) return "STATUS=EF\nErrDescriptionIface=A3";
                if (cardAnswer == null) return "STATUS=AF\nCMD=" + GET_UID;
                if (card == null) return "STATUS=EF\nErrDescriptionOp=81";
                String lock = String.valueOf("LOCK".equals(action));
                if ("4".equals(params.get("Identificador"))) {
                    card.data.put("APPBLK", lock);
                    return "STATUS=00";
                }
                for (Map<String, String> title : card.titles) {
                    if (title.get("FEDTIndex").equals(params.get("Identificador")) && "true".equals(title.get("COULDLOCK"))) {
                        title.put("BLK", lock);
                        return "STATUS=00";
                    }
                }
                return "STATUS=EF\nErrDescriptionIface=A2";
            case "CheckLNManual":
                if (!token) return "STATUS=A1";
                boolean listed = false;
                for (String serial : data.blackList) listed |= serial.equalsIgnoreCase(params.get("desfireSerial"));
                return "STATUS=00\nCheckLN=" + listed;
            default:
                return "STATUS=FF";
        }
    }

    /** MuestraSaldo: the card's data, profiles (P1…) and titles (T1…) under the keys CardReader.parseCard reads. */
    private static String balance(Cards.Card card) {
        StringBuilder lines = new StringBuilder("STATUS=00\nNOW=" + LocalDate.now().format(DAY));
        card.data.forEach((key, value) -> lines.append('\n').append(key).append('=').append(value));
        for (int i = 0; i < card.profiles.size(); i++) {
            for (Map.Entry<String, String> e : card.profiles.get(i).entrySet()) {
                lines.append("\nP").append(i + 1).append(e.getKey()).append('=').append(e.getValue());
            }
        }
        for (int i = 0; i < card.titles.size(); i++) {
            for (Map.Entry<String, String> e : card.titles.get(i).entrySet()) {
                lines.append("\nT").append(i + 1).append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return lines.toString();
    }

    /** Inspeccion: no infraction when a title is valid today (not locked, in its dates, trips left), else the rule's. */
    private static String inspection(Cards.Card card, String operationCounter, int passengers) {
        LocalDate today = LocalDate.now();
        boolean valid = false;
        for (Map<String, String> title : card.titles) {
            valid |= !"true".equals(card.data.get("APPBLK")) && !"true".equals(title.get("BLK"))
                    && !today.isBefore(LocalDate.parse(title.get("VCFI"), DAY))
                    && !today.isAfter(LocalDate.parse(title.get("VCFF"), DAY))
                    && (!title.containsKey("VC") || Integer.parseInt(title.get("VC")) > 0);
        }
        if (valid) return "STATUS=00\noperationCounter=" + operationCounter + "\nnumInfractores=0\nsancion=0.0";
        Cards.Irregularity rule = data.noValidTitle;
        return "STATUS=00\noperationCounter=" + operationCounter + "\ninfraccion=" + rule.code
                + "\nnumInfractores=" + passengers + "\nsancion=" + rule.penalty * passengers
                + "\ndescInfraccion=" + rule.description;
    }

    /** Records an inspection (one per offender: operation counter and IdInspeccion); a second time is refused. */
    private static String register(String operationCounter, Map<String, String> params) {
        if (!registered.add(operationCounter + "/" + params.get("IdInspeccion"))) return "STATUS=EF\nErrDescriptionOp=DUP";
        return "STATUS=00\noperationCounter=" + operationCounter;
    }
}
