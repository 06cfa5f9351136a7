/*
 * GatewayStub: a stand-in for the hsml gateway server, which cannot be had. Local runs only.
 *
 * A small HTTP server (plain Java 17, no dependencies) bound to 127.0.0.1 that the MIDlet's
 * config.j2me points at. Start:  java stubs/GatewayStub.java [port (8080)] [stubs folder]
 *
 * - Pages are the hsml templates in pages/ (UTF-8). Each ${name} is filled from the request's
 *   query, its ";name=value" path parameters (the program's <session>) or its framed POST body
 *   (4-byte big-endian length n+1, a byte 1, then the UTF-8 query string); ${name|default} gives
 *   a default. Names starting with "_" are computed here (time, connection, stock rows ...).
 * - Stock data comes from data/stocks.txt (code, name, last close, a day of minute prices and
 *   volumes, some days of open/high/low/close/volume; prices in cents, volumes in lots):
 *   /market?p=N paged table, /quote?c=CODE, /hist?c=CODE, /my?codes=A,B, and the chart
 *   responses /fs?c=CODE (x-fs_hsml) and /kl?c=CODE[&days=N] (x-kl_hsml, the last N days; all by default).
 * - x-fs_hsml / x-kl_hsml body: 4-byte big-endian length of the chart data block, the chart data
 *   block, then "slh!" + LZSS of the hsml markup. /market, /zip/... and any page asked with
 *   z=1 go out as x-zip-hsml ("slh!" + LZSS, the format unnamed.CompressedInputStream reads).
 * - A request in the WAP proxy form (path plus an X-Online-Host header) is answered the same way.
 *   /empty answers 200 with no body, /slow?s=N waits N seconds, /wml answers WML every other
 *   time, and an unknown path gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatewayStub {
    static final String HSML = "text/hsml; charset=UTF-8";
    static final String ZIP = "application/x-zip-hsml";
    static final String FS = "application/x-fs_hsml";
    static final String KL = "application/x-kl_hsml";
    /** The program's default form key and encryption serials (Browser, HtmlPageParser). */
    static final String SN = "20081229";
    static final int PAGE_ROWS = 4;
    /** Templates filled only by their own handlers. */
    static final Set<String> COMPUTED = Set.of("market", "quote", "hist", "my", "fs", "kl", "nocode", "session", "clock");

    static Path root;
    static int port;
    static final Map<String, Stock> stocks = new LinkedHashMap<>();
    static final AtomicInteger sessions = new AtomicInteger();
    static final AtomicBoolean wmlNext = new AtomicBoolean(true);

    static final class Stock {
        String code, name;
        int lastClose;
        int[] prices = new int[0], volumes = new int[0];
        final List<int[]> days = new ArrayList<>(); // date, open, high, low, close, volume
    }

    static final class Reply {
        int status = 200;
        String type = HSML;
        byte[] body = new byte[0];
    }

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        root = args.length > 1 ? Path.of(args[1]) : Files.isDirectory(Path.of("pages")) ? Path.of(".") : Path.of("stubs");
        loadStocks(root.resolve("data/stocks.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GatewayStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("GatewayStub on http://127.0.0.1:" + port + "/ serving " + root.toAbsolutePath().normalize());
    }

    static void loadStocks(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            Stock s = stocks.computeIfAbsent(f[1], k -> new Stock());
            s.code = f[1];
            switch (f[0]) {
                case "stock" -> { s.name = f[2]; s.lastClose = Integer.parseInt(f[3]); }
                case "min" -> s.prices = ints(f[2]);
                case "vol" -> s.volumes = ints(f[2]);
                case "day" -> s.days.add(new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7])});
                default -> throw new IOException("bad line: " + line);
            }
        }
    }

    static int[] ints(String csv) {
        return Arrays.stream(csv.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    // ---------------------------------------------------------------- requests

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            String path = ex.getRequestURI().getRawPath();
            int semi = path.indexOf(';');
            if (semi >= 0) { // <session> adds ";name=value" to the path
                parseQuery(path.substring(semi + 1).replace(';', '&'), p);
                path = path.substring(0, semi);
            }
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) parseQuery(unframe(body), p);
            String online = ex.getRequestHeaders().getFirst("X-Online-Host");
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI()
                    + (online != null ? "  [WAP proxy, X-Online-Host: " + online + "]" : "") + (body.length > 0 ? "  body " + p : ""));
            Map<String, String> v = new HashMap<>();
            v.put("_time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            v.put("_via", esc(online != null ? "WAP代理（X-Online-Host: " + online + "）" : "直连（net）"));
            v.put("_host", esc(String.valueOf(ex.getRequestHeaders().getFirst("Host"))));
            v.put("_method", ex.getRequestMethod());
            v.put("_params", paramLines(p));
            v.put("_encpre", encrypt(SN, SN, SN, "8888"));
            v.put("_port", String.valueOf(port));
            for (String pair : p.getOrDefault("d", "").split(";")) { // gettablerow's row: "label:value;..."
                int colon = pair.indexOf(':');
                if (colon > 0) v.put("_d_" + pair.substring(0, colon), esc(pair.substring(colon + 1)));
            }
            r = route(path, p, v);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply();
            r.status = 500;
            r.type = "text/plain; charset=UTF-8";
            r.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    static Reply route(String path, Map<String, String> p, Map<String, String> v) throws Exception {
        String code = p.getOrDefault("c", p.getOrDefault("code", "600000"));
        Stock s = stocks.get(code);
        boolean zip = "1".equals(p.get("z"));
        switch (path) {
            case "/", "/index.hsml": return page("index", p, v, zip);
            case "/market": return page("market", p, market(p, v), true);
            case "/quote": return s == null ? page("nocode", p, v, zip) : page("quote", p, quote(s, v), zip);
            case "/hist": return s == null ? page("nocode", p, v, zip) : page("hist", p, hist(s, v), zip);
            case "/my": return page("my", p, watchlist(p, v), zip);
            case "/fs": return s == null ? page("nocode", p, v, zip) : chart(FS, timeShare(s), page("fs", p, quote(s, v), false));
            case "/kl": return s == null ? page("nocode", p, v, zip) : chart(KL, kLine(s, Integer.parseInt(p.getOrDefault("days", "1000"))), page("kl", p, quote(s, v), false));
            case "/session.hsml": v.put("_newsid", "S" + sessions.incrementAndGet()); return page("session", p, v, zip);
            case "/clock.hsml": return page("clock", p, clock(v), zip);
            case "/slow": Thread.sleep(1000L * Integer.parseInt(p.getOrDefault("s", "8"))); return page("echo", p, v, zip);
            case "/empty": return new Reply();
            case "/wml":
                if (wmlNext.getAndSet(false)) {
                    Reply w = new Reply();
                    w.type = "text/vnd.wap.wml; charset=UTF-8";
                    w.body = "<?xml version=\"1.0\"?><wml><card><p>wap</p></card></wml>".getBytes(StandardCharsets.UTF_8);
                    return w;
                }
                wmlNext.set(true);
                return page("echo", p, v, zip);
            default:
        }
        if (path.startsWith("/zip/")) return page(name(path.substring(4)), p, v, true);
        String name = name(path);
        if (name != null && !COMPUTED.contains(name) && Files.isRegularFile(root.resolve("pages/" + name + ".hsml"))) return page(name, p, v, zip);
        Reply nf = new Reply();
        nf.status = 404;
        nf.type = "text/plain; charset=UTF-8";
        nf.body = ("no page " + path).getBytes(StandardCharsets.UTF_8);
        return nf;
    }

    /** "/rel/a.hsml" gives "rel/a"; anything outside pages/ gives null. */
    static String name(String path) {
        if (!path.endsWith(".hsml") || path.contains("..") || path.contains("\\")) return null;
        return path.substring(1, path.length() - 5);
    }

    static void parseQuery(String q, Map<String, String> p) {
        if (q == null) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
    }

    /** HttpRequest.buildUrl's POST body: 4-byte big-endian n+1, a byte 1, then n bytes of query. */
    static String unframe(byte[] b) {
        if (b.length >= 5 && b[4] == 1) {
            int n = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
            if (n == b.length - 4) return new String(b, 5, n - 1, StandardCharsets.UTF_8);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- pages

    static final Pattern VAR = Pattern.compile("\\$\\{([^}|]+)(?:\\|([^}]*))?\\}");

    static Reply page(String name, Map<String, String> p, Map<String, String> v, boolean zip) throws IOException {
        String t = Files.readString(root.resolve("pages/" + name + ".hsml"), StandardCharsets.UTF_8);
        Matcher m = VAR.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String val = v.containsKey(key) ? v.get(key) : p.containsKey(key) ? esc(p.get(key)) : null;
            if (val == null || val.isEmpty()) val = m.group(2) == null ? "" : m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        m.appendTail(sb);
        Reply r = new Reply();
        r.body = sb.toString().getBytes(StandardCharsets.UTF_8);
        if (zip) {
            r.type = ZIP;
            r.body = lzss(r.body);
        }
        return r;
    }

    static Reply chart(String type, byte[] data, Reply markup) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(data);
        d.write(lzss(markup.body));
        Reply r = new Reply();
        r.type = type;
        r.body = out.toByteArray();
        return r;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** The request's parameters as text lines; encrypted fields (pwd, pin, pre) also decrypted. */
    static String paramLines(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            sb.append("<text>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</text>\n");
            if (e.getKey().matches("pwd|pin|pre") && !e.getValue().isEmpty()) {
                String plain;
                try {
                    plain = decrypt(e.getValue());
                } catch (RuntimeException bad) {
                    plain = "(不是密文)";
                }
                sb.append("<text>").append(esc(e.getKey())).append(" 解密后 = ").append(esc(plain)).append("</text>\n");
            }
        }
        return sb.length() == 0 ? "<text>（没有参数）</text>" : sb.toString();
    }

    static String price(int cents) {
        return String.format("%d.%02d", cents / 100, Math.abs(cents % 100));
    }

    static String signed(int cents) {
        return (cents > 0 ? "+" : cents < 0 ? "-" : "") + price(Math.abs(cents));
    }

    static String pct(int now, int base) {
        return String.format("%+.2f%%", (now - base) * 100.0 / base);
    }

    static String cls(int now, int base) {
        return now > base ? "fcr" : now < base ? "fcg" : "fcw";
    }

    static int last(Stock s) {
        return s.prices.length > 0 ? s.prices[s.prices.length - 1] : s.lastClose;
    }

    static String row(Stock s, String onclick) {
        int now = last(s);
        String c = cls(now, s.lastClose);
        return "<tr onclick=\"" + esc(onclick) + "\"><td>" + s.code + "</td><td>" + esc(s.name) + "</td><td class=\"" + c + "\">"
                + price(now) + "</td><td class=\"" + c + "\">" + pct(now, s.lastClose) + "</td></tr>\n";
    }

    static Map<String, String> market(Map<String, String> p, Map<String, String> v) {
        List<Stock> all = new ArrayList<>(stocks.values());
        int pages = (all.size() + PAGE_ROWS - 1) / PAGE_ROWS;
        int n = 1;
        try {
            n = Integer.parseInt(p.getOrDefault("p", "1"));
        } catch (NumberFormatException ignored) {
        }
        n = Math.max(1, Math.min(pages, n));
        StringBuilder rows = new StringBuilder();
        for (Stock s : all.subList((n - 1) * PAGE_ROWS, Math.min(all.size(), n * PAGE_ROWS)))
            rows.append(row(s, "fw(/quote?c=" + s.code + ")"));
        v.put("_rows", rows.toString());
        v.put("_page", String.valueOf(n));
        v.put("_pages", String.valueOf(pages));
        v.put("_prev", String.valueOf(n > 1 ? n - 1 : pages));
        v.put("_next", String.valueOf(n < pages ? n + 1 : 1));
        return v;
    }

    static Map<String, String> quote(Stock s, Map<String, String> v) {
        int now = last(s), open = s.prices.length > 0 ? s.prices[0] : s.lastClose, high = now, low = now;
        long vol = 0, amount = 0;
        for (int i = 0; i < s.prices.length; i++) {
            high = Math.max(high, s.prices[i]);
            low = Math.min(low, s.prices[i]);
            vol += s.volumes[i];
            amount += (long) s.volumes[i] * s.prices[i];
        }
        v.put("_code", s.code);
        v.put("_name", esc(s.name));
        v.put("_last", price(now));
        v.put("_chg", signed(now - s.lastClose));
        v.put("_pct", pct(now, s.lastClose));
        v.put("_open", price(open));
        v.put("_high", price(high));
        v.put("_low", price(low));
        v.put("_lcp", price(s.lastClose));
        v.put("_lcpcents", String.valueOf(s.lastClose));
        v.put("_avg", price(vol == 0 ? now : (int) (amount / vol)));
        v.put("_vol", String.valueOf(vol));
        return v;
    }

    static Map<String, String> hist(Stock s, Map<String, String> v) {
        StringBuilder rows = new StringBuilder();
        List<int[]> days = s.days.subList(Math.max(0, s.days.size() - 10), s.days.size());
        for (int i = days.size() - 1; i >= 0; i--) {
            int[] d = days.get(i);
            int before = i > 0 ? days.get(i - 1)[4] : d[1];
            rows.append("<tr><td>").append(d[0]).append("</td><td>").append(price(d[1])).append("</td><td>").append(price(d[2]))
                    .append("</td><td>").append(price(d[3])).append("</td><td>").append(price(d[4])).append("</td><td>")
                    .append(d[5]).append("</td><td>").append(pct(d[4], before)).append("</td></tr>\n");
        }
        v.put("_rows", rows.toString());
        return quote(s, v);
    }

    static Map<String, String> watchlist(Map<String, String> p, Map<String, String> v) {
        StringBuilder rows = new StringBuilder();
        for (String code : p.getOrDefault("codes", "").split(",")) {
            Stock s = stocks.get(code.trim());
            if (s != null) rows.append(row(s, "fw(/quote?c=" + s.code + ")"));
        }
        v.put("_rows", rows.toString());
        v.put("_empty", rows.length() == 0 ? "<text>当前分组没有自选股。</text>" : "");
        return v;
    }

    /** The clock page: a price that moves every 5 s, so that a refresh shows a change. */
    static Map<String, String> clock(Map<String, String> v) {
        Stock s = stocks.values().iterator().next();
        int i = (int) (System.currentTimeMillis() / 5000 % Math.max(1, s.prices.length));
        v.put("_tick", esc(s.name) + " " + price(s.prices.length > 0 ? s.prices[i] : s.lastClose));
        return v;
    }

    // ---------------------------------------------------------------- chart data

    /**
     * The time-share record unnamed.TimetableRecord.parse reads for a plain kind (kind 0, flags 0)
     * and an <fs> type of 0; all numbers big-endian:
     *   0 short flags = 0, 2 short + int unused, 8 short kind = 0, 10 six ASCII bytes code,
     *   16 short count, 18 short interval (1 minute), 20 two shorts + five ints unused,
     *   44 time block: int open, int high, int low, int last close, int last price, int volume,
     *   68 24 bytes unused, 92 five shorts, 102 6 bytes unused, 108 three ints (all 0),
     *   120 int total volume, 124 32 bytes unused,
     *   156 count x (int price, int cumulative volume); prices in cents, volumes in lots.
     * The trading sessions are the record's default, 9:30-11:30 and 13:00-15:00 (240 minutes).
     */
    static byte[] timeShare(Stock s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        int n = s.prices.length, open = n > 0 ? s.prices[0] : s.lastClose, high = open, low = open, total = 0;
        for (int i = 0; i < n; i++) {
            high = Math.max(high, s.prices[i]);
            low = Math.min(low, s.prices[i]);
            total += s.volumes[i];
        }
        d.writeShort(0);
        d.write(new byte[6]);
        d.writeShort(0);
        d.write(Arrays.copyOf(s.code.getBytes(StandardCharsets.US_ASCII), 6));
        d.writeShort(n);
        d.writeShort(1);
        d.write(new byte[24]);
        for (int x : new int[] {open, high, low, s.lastClose, last(s), total}) d.writeInt(x);
        d.write(new byte[24 + 10 + 6 + 12]);
        d.writeInt(total);
        d.write(new byte[32]);
        int cumulative = 0;
        for (int i = 0; i < n; i++) {
            cumulative += s.volumes[i];
            d.writeInt(s.prices[i]);
            d.writeInt(cumulative);
        }
        return out.toByteArray();
    }

    /** K-line data (KLineDataSource.load) of the last n days: int count, then per day int date, open, high, low, close, volume. */
    static byte[] kLine(Stock s, int n) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        List<int[]> days = s.days.subList(Math.max(0, s.days.size() - n), s.days.size());
        d.writeInt(days.size());
        for (int[] day : days) for (int x : day) d.writeInt(x);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- encodings

    /**
     * "slh!" + LZSS as unnamed.CompressedInputStream decodes it: a 4096-byte window whose writing
     * starts at 4078; per 8 items a flag byte, LSB first, bit set = one literal byte, bit clear =
     * a 2-byte reference (low 8 bits of the window index, then high 4 bits << 4 | length - 3),
     * copying 3..18 bytes.
     */
    static byte[] lzss(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("slh!".getBytes(StandardCharsets.US_ASCII));
        int[] head = new int[1 << 16];
        Arrays.fill(head, -1);
        int[] prev = new int[in.length];
        byte[] group = new byte[16];
        int flags = 0, bit = 0, len = 0, i = 0;
        while (i < in.length) {
            int bestLen = 0, bestPos = 0, max = Math.min(18, in.length - i);
            if (max >= 3) {
                for (int j = head[hash(in, i)], steps = 0; j >= 0 && i - j <= 4000 && steps < 512; j = prev[j], steps++) {
                    int k = 0;
                    while (k < max && in[j + k] == in[i + k]) k++;
                    if (k > bestLen) {
                        bestLen = k;
                        bestPos = j;
                        if (k == max) break;
                    }
                }
            }
            int step;
            if (bestLen >= 3) {
                int r = (4078 + bestPos) & 0xFFF;
                group[len++] = (byte) r;
                group[len++] = (byte) (((r >> 4) & 0xF0) | (bestLen - 3));
                step = bestLen;
            } else {
                flags |= 1 << bit;
                group[len++] = in[i];
                step = 1;
            }
            for (int e = i + step; i < e; i++) {
                if (i + 3 <= in.length) {
                    int h = hash(in, i);
                    prev[i] = head[h];
                    head[h] = i;
                }
            }
            if (++bit == 8) {
                out.write(flags);
                out.write(group, 0, len);
                flags = bit = len = 0;
            }
        }
        if (bit > 0) {
            out.write(flags);
            out.write(group, 0, len);
        }
        return out.toByteArray();
    }

    static int hash(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8 ^ (b[i + 1] & 0xFF) << 4 ^ (b[i + 2] & 0xFF)) & 0xFFFF;
    }

    /** The form-field protection of unnamed.Cipher (even characters are the payload). */
    static String encrypt(String key, String prefix, String suffix, String text) {
        Base64.Encoder b = Base64.getEncoder();
        return interleave(b.encodeToString(interleave(text, key).getBytes(StandardCharsets.UTF_8)),
                b.encodeToString((prefix + suffix).getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String text) {
        if (text.length() % 2 != 0) throw new IllegalArgumentException("odd length");
        String inner = new String(Base64.getDecoder().decode(evens(text)), StandardCharsets.UTF_8);
        return evens(inner);
    }

    static String evens(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 2) sb.append(s.charAt(i));
        return sb.toString();
    }

    static String interleave(String source, String filler) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length(); i++) sb.append(source.charAt(i)).append(i < filler.length() ? filler.charAt(i) : (char) ('0' + i % 10));
        return sb.toString();
    }
}
