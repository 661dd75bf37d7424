/*
 * Stand-in for SongSmash's game server, which is not to be had here. It answers the app's HTTP
 * POSTs (form fields in, plain text out, fields ended by "/") by the last segment of the path,
 * keeping accounts, challenges and matches in memory, with the songs of songs.txt beside it.
 * Run by itself: java -cp target/test-classes stub.GameServer [--maintenance] [--match-seconds N]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

    /** How long a match lasts; a start setting can shorten it. */
    public volatile long matchMillis = 5 * 60 * 1000;
    /** While set, every login answers state -1. */
    public volatile boolean maintenance;

    private final HttpServer http;
    private final Map<String, String> songs = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Random random = new Random();

    static class User {
        String name, email, password, regId;
        int won, drawn, lost;
        User challenged;   // whom this user challenged
        User challenger;   // who challenged this user
        Match match;
    }

    static class Match {
        final User[] players;
        final List<String> songs;
        final long end;
        final boolean[] joined = new boolean[2], sent = new boolean[2], eliminated = new boolean[2], seen = new boolean[2];
        final String[] marks = {"00000", "00000"}, outcome = new String[2];
        boolean done;

        Match(User p1, User p2, List<String> songs, long end) {
            players = new User[] {p1, p2};
            this.songs = songs;
            this.end = end;
        }

        int index(User u) {
            return players[0] == u ? 0 : 1;
        }
    }

    public GameServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("songs.file", "stubs/songs.txt")))) {
            String[] f = line.split("/", 2);
            if (f.length == 2) songs.put(f[0], f[1]);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Forgets every account, challenge and match, and puts the settings back to their defaults. */
    public synchronized void reset() {
        users.clear();
        matchMillis = 5 * 60 * 1000;
        maintenance = false;
    }

    /** The push registration id that the app sent for this user, or null. */
    public synchronized String registrationOf(String name) {
        User u = users.get(name);
        return u == null ? null : u.regId;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "ISO-8859-1"), URLDecoder.decode(kv[1], "ISO-8859-1"));
        }
        String path = ex.getRequestURI().getPath();
        String reply;
        synchronized (this) {
            reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
        }
        byte[] out = (reply == null ? "ERRORE" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String call, Map<String, String> f) {
        User u = users.get(f.getOrDefault("username", ""));
        switch (call) {
            case "registrazione.php": return register(f.get("username"), f.get("email"), f.get("password"));
            case "login.php":
                if (u == null) return "ERR_1";
                if (!u.password.equals(f.get("password"))) return "ERR_2";
                return u.name + "/" + u.email + "/" + counts(u) + loginState(u) + "/YES";
            case "register.php":
                User named = users.get(f.get("name"));
                if (named == null) return null;
                named.regId = f.get("regId");
                return "OK";
            case "CercaAmico": return searchFriends(f.getOrDefault("amico", ""));
        }
        if (u == null) return "ERRORE";
        switch (call) {
            case "VerificaStato": return state(u);
            case "AvviaPartita": {
                List<User> free = new ArrayList<>();
                for (User other : users.values()) if (other != u && isFree(other)) free.add(other);
                return free.isEmpty() ? "NOPLAYERS" : challenge(u, free.get(random.nextInt(free.size())));
            }
            case "PartitaAmico": {
                User friend = users.get(f.get("username_amico"));
                return friend == null || friend == u || !isFree(friend) ? "NOPLAYERS" : challenge(u, friend);
            }
            case "RifiutaPartita":
                if (u.challenged != null) u.challenged.challenger = null;
                if (u.challenger != null) u.challenger.challenged = null;
                u.challenged = u.challenger = null;
                return "OK";
            case "CreaPartita": return createMatch(u);
            case "Partecipa": return join(u);
            case "RiceviOpzioni": return options(u, f.get("idCanzone"));
            case "CalcolaRisultati": return answers(u, f);
            case "VerificaEsito": return outcome(u);
        }
        return null;
    }

    private String register(String name, String email, String password) {
        if (name == null || email == null || password == null) return "ERRORE";
        if (users.containsKey(name)) return "USER_EXIST";
        for (User other : users.values()) if (other.email.equalsIgnoreCase(email)) return "EMAIL_EXIST";
        User u = new User();
        u.name = name;
        u.email = email;
        u.password = password;
        users.put(name, u);
        return "YES";
    }

    private static String counts(User u) {
        return u.won + "/" + u.drawn + "/" + u.lost + "/";
    }

    /** The screen a login opens: -1 maintenance, 0 Home, 1 waiting, 2 challenged, 3 left a match, 4 result pending, 5 match. */
    private int loginState(User u) {
        if (maintenance) return -1;
        if (u.challenged != null) return 1;
        if (u.challenger != null) return 2;
        Match m = u.match;
        if (m != null && !m.seen[m.index(u)]) {
            int i = m.index(u);
            if (m.sent[i]) return 4;
            return m.joined[i] || settle(m) ? 3 : 5;
        }
        return 0;
    }

    private String state(User u) {
        if (u.challenged != null) return "WAITING";
        if (u.challenger != null) return "SCELTA";
        return u.match != null && !settle(u.match) ? "INGIOCO" : "LIBERO";
    }

    private boolean isFree(User u) {
        return u.challenged == null && u.challenger == null && (u.match == null || settle(u.match));
    }

    private String challenge(User from, User to) {
        from.challenged = to;
        to.challenger = from;
        return "OKPARTITA";
    }

    private String searchFriends(String name) {
        StringBuilder sb = new StringBuilder();
        int found = 0;
        for (User u : users.values()) {
            if (found < 5 && u.name.toLowerCase().contains(name.toLowerCase())) {
                sb.append(u.name).append('/');
                found++;
            }
        }
        if (found == 0) return "NOAMICI";
        for (int i = found; i < 5; i++) sb.append("VUOTO/");
        return sb.append("HTTPYES").toString();
    }

    private String createMatch(User u) {
        User challenger = u.challenger;
        if (challenger == null) return "ERRORE";
        challenger.challenged = null;
        u.challenger = null;
        List<String> ids = new ArrayList<>(songs.keySet());
        Collections.shuffle(ids, random);
        Match m = new Match(challenger, u, new ArrayList<>(ids.subList(0, 5)), System.currentTimeMillis() + matchMillis);
        challenger.match = u.match = m;
        return "OK";
    }

    private String join(User u) {
        Match m = u.match;
        if (m == null || settle(m)) return "ERRORE";
        m.joined[m.index(u)] = true;
        StringBuilder sb = new StringBuilder(m.players[0].name + "/" + m.players[1].name + "/");
        for (String id : m.songs) sb.append(id).append('/');
        return sb.append("1/YES").toString();
    }

    private String options(User u, String id) {
        String title = songs.get(id);
        if (u.match == null || title == null) return "ERRORE";
        List<String> others = new ArrayList<>(songs.values());
        others.remove(title);
        Random r = new Random(u.match.end + id.hashCode());
        Collections.shuffle(others, r);
        List<String> options = new ArrayList<>(others.subList(0, 3));
        options.add(r.nextInt(4), title);
        int on = System.currentTimeMillis() < u.match.end ? 1 : 0;
        return title + "/" + String.join("/", options) + "/" + on + "/HTTPYES";
    }

    private String answers(User u, Map<String, String> f) {
        Match m = u.match;
        if (m == null) return "ERRORE";
        int i = m.index(u);
        if (!settle(m) && !m.sent[i]) {
            StringBuilder marks = new StringBuilder();
            for (int k = 0; k < 5; k++) marks.append(songs.get(m.songs.get(k)).equals(f.get("scelta" + (k + 1))) ? '1' : '0');
            m.eliminated[i] = "ELIMINATO".equals(f.get("ruolo"));
            m.marks[i] = m.eliminated[i] ? "00000" : marks.toString();
            m.sent[i] = true;
            settle(m);
        }
        return "HTTPYES";
    }

    private String outcome(User u) {
        Match m = u.match;
        if (m == null) return "ERRORE";
        if (!settle(m)) return "ASPETTA";
        int i = m.index(u);
        String result = m.marks[1 - i] + "/" + m.outcome[i] + "/" + counts(u) + u.email + "/HTTPYES";
        m.seen[i] = true;
        return result;
    }

    /**
     * Ends the match once both players have sent their answers or its time is up, and counts it:
     * more right answers wins, equal draws, and a player who sent none, or left, is ELIMINATO.
     */
    private boolean settle(Match m) {
        if (m.done) return true;
        if (!(m.sent[0] && m.sent[1]) && System.currentTimeMillis() < m.end) return false;
        m.done = true;
        int[] score = new int[2];
        boolean[] out = new boolean[2];
        for (int i = 0; i < 2; i++) {
            out[i] = !m.sent[i] || m.eliminated[i];
            score[i] = m.marks[i].replace("0", "").length();
        }
        for (int i = 0; i < 2; i++) {
            User p = m.players[i];
            int o = 1 - i;
            if (out[i]) {
                m.outcome[i] = "ELIMINATO";
                p.lost++;
            } else if (out[o] || score[i] > score[o]) {
                m.outcome[i] = "VINTO";
                p.won++;
            } else if (score[i] == score[o]) {
                m.outcome[i] = "PAREGGIATO";
                p.drawn++;
            } else {
                m.outcome[i] = "PERSO";
                p.lost++;
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(80);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--maintenance")) server.maintenance = true;
            if (args[i].equals("--match-seconds")) server.matchMillis = Long.parseLong(args[++i]) * 1000;
        }
        System.out.println("SongSmash stand-in game server on 127.0.0.1:80");
    }
}
