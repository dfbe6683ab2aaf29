// Stand-in for the outside servers the app talks to: the built-in MacCMS site www.7sefun.top,
// the web-selector source subscription (sub.creamycake.org) with the selector sites it lists,
// and the update feed + APK on gitee.com. Used by tests and the start command. Not part of the app.
// Every answer is computed from the request and the small catalogue below; nothing is canned.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private StubServer() {}

    // ------------------------------------------------------------------ catalogue

    /** One catalogue entry; [base] is the 1-based index of the base title it derives from. */
    record Title(int id, int base, String name, int type, List<String> tags, String area, String lang,
                 String badge, String intro) {}

    static final String SF = "www.7sefun.top", SUB = "sub.creamycake.org", GITEE = "gitee.com";
    static final String UPDATE_PATH = "/example-user/miru-update/raw/master/";
    static final String[] SF_LINES = {"线路一", "线路二"}, SEASONS = {"第二季", "第三季", "第四季", "第五季"};

    /** Base titles: name, type id, tags, area, language, intro. Base n has id 100+n. */
    static final String[][] BASE = {
        {"斗罗大陆", "1", "热血,战斗,奇幻", "中国大陆", "国语", "唐三携唐门绝学转生斗罗大陆，觉醒武魂，一路修炼。"},
        {"完美世界", "1", "冒险,奇幻,热血", "中国大陆", "国语", "石村少年石昊踏上征途，在大荒中成长。"},
        {"凡人修仙传", "1", "奇幻,冒险,小说改", "中国大陆", "国语", "资质平庸的山村少年韩立误入仙途，步步为营。"},
        {"星海余烬", "1", "科幻,冒险,战斗", "日本", "日语",
            "星际战争结束百年之后，被遗弃在边境殖民星上的少女领航员在废墟中找到一艘仍能启动的旧式战舰，"
            + "她与来历不明的人工智能一起穿越残破的星门，寻找故乡舰队最后的坐标，并逐渐揭开当年战争背后的真相。"},
        {"青空的约定", "1", "恋爱,校园,治愈", "日本", "日语", "转学生与天台上的少女许下了一个关于夏天的约定。"},
        {"异界食堂物语", "1", "异世界,日常,搞笑", "日本", "日语", "每周六开门的街角食堂，连通着剑与魔法的异世界。"},
        {"剑与魔法的黄昏", "1", "奇幻,战斗,冒险", "日本", "日语", "最后的魔法师与没落骑士一同守护王国的黄昏。"},
        {"机甲少女零式", "1", "机战,科幻,热血", "日本", "国语", "驾驶试作机甲零式的少女们在学园都市迎击来袭者。"},
        {"放课后推理社", "1", "推理,校园,日常", "日本", "日语", "推理社的三人在放学后解开校园里的小小谜团。"},
        {"夏日花火剧场版", "2", "恋爱,治愈", "日本", "日语", "花火大会之夜，两人终于说出了迟到三年的心意。"},
        {"星之彼方", "2", "科幻,冒险", "日本", "国语", "少年乘上最后一班星际列车，前往星之彼方。"},
        {"假面骑士·虹", "4", "战斗,科幻", "日本", "日语", "七色腰带选中的青年化身骑士，对抗暗影组织。"},
        {"光之巨人传说", "4", "热血,战斗", "日本", "国语", "来自光之国的巨人与防卫队并肩守护地球。"},
    };

    static final List<Title> CATALOGUE = new ArrayList<>();
    static final Map<Integer, Title> BY_ID = new LinkedHashMap<>();

    static {
        for (int n = 1; n <= BASE.length; n++) add(100 + n, n, "", "更新至03集", "");
        // Type-1 titles get seasons 2..5 (ids 200+n .. 500+n), so type 1 has 9*5 = 45 entries.
        for (int s = 2; s <= 5; s++)
            for (int n = 1; n <= BASE.length; n++)
                if (BASE[n - 1][1].equals("1")) add(s * 100 + n, n, " " + SEASONS[s - 2], "全03集", "（" + SEASONS[s - 2] + "）");
    }

    static void add(int id, int n, String suffix, String badge, String introSuffix) {
        String[] b = BASE[n - 1];
        Title t = new Title(id, n, b[0] + suffix, Integer.parseInt(b[1]), List.of(b[2].split(",")), b[3], b[4], badge, b[5] + introSuffix);
        CATALOGUE.add(t);
        BY_ID.put(id, t);
    }

    /** Play-chain kind of a 7sefun line: 0 plain, 1 escaped, 2 base64, 3 template+ConFig AES, 4 JS-redirect hop. */
    static int kind(int id, int line) { return (id + line) % 5; }

    /** Media that answers 404: 星海余烬 (104) on every 7sefun line, 剑与魔法的黄昏 (107) on 7sefun line 1. */
    static boolean dead(String host, int id, int line) {
        return host.equals(SF) && (id == 104 || (id == 107 && line == 1));
    }

    /** 凡人修仙传 (103) is served as HLS on 7sefun: every line ends in an .m3u8 playlist of one MPEG-TS segment. */
    static String sfExt(int id) { return id == 103 ? "m3u8" : "mp4"; }

    /** A selector site: the titles it carries, how many lines, and how its play page reveals the media. */
    record Site(String name, String host, int tier, boolean verified, String subjectFormat, String channelFormat,
                int lines, String play, int[] ids) {}

    static final Map<String, Site> SITES = new LinkedHashMap<>();

    static {
        site(new Site("VDM5动漫", "www.vdm5.com", 1, true, "indexed", "flattened", 2, "nested", new int[]{101, 104, 105, 106}));
        site(new Site("HC动漫", "www.hc34567.com", 2, true, "a", "no-channel", 1, "guarded", new int[]{102, 105, 108, 112}));
        site(new Site("樱花动漫2", "www.yinghua2.com", 3, true, "a", "flattened", 2, "mkv", new int[]{103, 106, 109, 110}));
        site(new Site("DM免费", "www.dmfree.net", 5, false, "indexed", "no-channel", 1, "direct", new int[]{101, 102, 111}));
    }

    static void site(Site s) { SITES.put(s.host(), s); }

    // ------------------------------------------------------------------ start-up

    private static boolean started;

    /** Starts the stand-in on 127.0.0.1:443 (idempotent; a BindException means it already runs in this JVM). */
    public static synchronized void start() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        try {
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            } catch (BindException e) {
                started = true; // started by another classloader in this JVM
                return;
            }
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread calling start().
            Thread starter = new Thread(server::start, "stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        System.out.println("stub server on https://127.0.0.1:443 (" + String.join(", ", hosts()) + ")");
        Thread.currentThread().join();
    }

    static List<String> hosts() {
        List<String> h = new ArrayList<>(List.of(SF, SUB, GITEE));
        h.addAll(SITES.keySet());
        return h;
    }

    static File keystore() { return new File(System.getProperty("stub.keystore", "stubs/stub.p12")); }

    static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ routing

    static void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath();
            Matcher m;
            if ((m = match("/cover/(\\d+)\\.png", path)) != null) send(ex, 200, "image/png", cover(Integer.parseInt(m.group(1))));
            else if (host.equals(SF)) sefun(ex, path);
            else if (SITES.containsKey(host)) selectorSite(ex, SITES.get(host), path);
            else if (host.equals(SUB) && path.equals("/v1/css1.json")) {
                if (Boolean.parseBoolean(System.getProperty("stub.subscription.fail"))) send(ex, 500, "text/plain", "stub: subscription failure");
                else send(ex, 200, "application/json; charset=utf-8", subscription());
            } else if (host.equals(GITEE) && path.equals(UPDATE_PATH + "update.json")) send(ex, 200, "application/json; charset=utf-8", updateJson());
            else if (host.equals(GITEE) && path.equals(UPDATE_PATH + "app-release.apk")) send(ex, 200, "application/vnd.android.package-archive", apk());
            else notFound(ex);
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", "stub error: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    // ------------------------------------------------------------------ www.7sefun.top (MacCMS)

    static void sefun(HttpExchange ex, String path) throws Exception {
        Matcher m;
        if (path.equals("/")) {
            send(ex, 200, HTML, page("7sefun", sefunList(CATALOGUE.subList(0, 24))));
        } else if (path.startsWith("/vodsearch/")) {
            String wd = param(ex, "wd");
            send(ex, 200, HTML, page("搜索", sefunList(search(CATALOGUE, wd))));
        } else if ((m = match("/vodshow/(.+)\\.html", path)) != null) {
            String[] f = m.group(1).split("-", -1);
            if (f.length != 12) { notFound(ex); return; }
            for (int i = 0; i < f.length; i++) f[i] = URLDecoder.decode(f[i], StandardCharsets.UTF_8);
            List<String> tags = f[3].isBlank() ? List.of() : List.of(f[3].split(","));
            List<Title> hits = CATALOGUE.stream()
                .filter(t -> String.valueOf(t.type()).equals(f[0]))
                .filter(t -> f[1].isBlank() || t.area().equals(f[1]))
                .filter(t -> t.tags().containsAll(tags))
                .filter(t -> f[4].isBlank() || t.lang().equals(f[4]))
                .collect(Collectors.toList());
            int pageNo = f[8].isBlank() ? 1 : Integer.parseInt(f[8]);
            int from = Math.min(hits.size(), (pageNo - 1) * 20);
            send(ex, 200, HTML, page("分类", sefunList(hits.subList(from, Math.min(hits.size(), from + 20)))));
        } else if ((m = match("/voddetail/(\\d+)\\.html", path)) != null) {
            Title t = BY_ID.get(Integer.parseInt(m.group(1)));
            if (t == null) { notFound(ex); return; }
            StringBuilder b = new StringBuilder()
                .append("<div class=\"vod-info\"><h1>").append(t.name()).append(" / ").append(t.badge()).append("</h1></div>")
                .append("<div class=\"vod-img\"><img src=\"/cover/").append(t.id()).append(".png\"></div>")
                .append("<div class=\"vod-desc\">").append(t.intro()).append("</div>");
            // Each line is wrapped in its own div: the client's group heuristic would otherwise take
            // the previous sibling playlist's line name.
            for (int line = 1; line <= SF_LINES.length; line++) {
                b.append("<div class=\"play-line\"><div class=\"playlist\"><span class=\"chat-stream-bfq\">").append(SF_LINES[line - 1]).append("</span>");
                for (int ep = 1; ep <= 3; ep++)
                    b.append(String.format("<a href=\"/vodplay/%d-%d-%d.html\" title=\"第0%d集\">第0%d集</a>", t.id(), line, ep, ep, ep));
                b.append("</div></div>");
            }
            send(ex, 200, HTML, page(t.name(), b.toString()));
        } else if ((m = match("/vodplay/(\\d+)-([12])-([123])\\.html", path)) != null && BY_ID.containsKey(Integer.parseInt(m.group(1)))) {
            int id = Integer.parseInt(m.group(1)), line = Integer.parseInt(m.group(2)), ep = Integer.parseInt(m.group(3));
            String media = media(SF, id, line, ep, sfExt(id)), key = id + "-" + line + "-" + ep;
            String url, from = "sfmp4";
            int encrypt = 0;
            switch (kind(id, line)) {
                case 0 -> url = media;
                case 1 -> { encrypt = 1; url = jsEscape(media); }
                case 2 -> { encrypt = 2; url = Base64.getEncoder().encodeToString(jsEscape(media).getBytes(StandardCharsets.UTF_8)); }
                case 3 -> { url = "tk_" + Base64.getUrlEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8)); from = "stubplayer"; }
                default -> { url = "https://" + SF + "/jump/" + key + ".html"; from = "jumpplayer"; }
            }
            String js = String.format("var player_aaaa={\"flag\":\"play\",\"encrypt\":%d,\"url\":\"%s\",\"from\":\"%s\",\"id\":\"%d\",\"sid\":%d,\"nid\":%d}",
                encrypt, url, from, id, line, ep);
            send(ex, 200, HTML, page(BY_ID.get(id).name() + " 第0" + ep + "集", "<div class=\"player\"><script type=\"text/javascript\">" + js + "</script></div>"));
        } else if (path.equals("/static/player/stubplayer.js")) {
            send(ex, 200, "application/javascript; charset=utf-8",
                "MacPlayer.Html = '<iframe border=\"0\" src=\"/player/index.php?url='+MacPlayer.PlayUrl+'&id='+MacPlayer.Id+'\" "
                + "width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\" allowfullscreen=\"true\"></iframe>';\nMacPlayer.Show();\n");
        } else if (path.equals("/player/index.php")) {
            String tok = param(ex, "url");
            int[] k = tok == null || !tok.startsWith("tk_") ? null
                : parseKey(new String(Base64.getUrlDecoder().decode(tok.substring(3)), StandardCharsets.UTF_8));
            if (k == null) { notFound(ex); return; }
            String uid = String.format("u%09d", k[0] * 100 + k[1] * 10 + k[2]);
            String conf = String.format("var ConFig = {\"url\":\"%s\",\"config\":{\"uid\":\"%s\",\"pic\":\"\"}}",
                encrypt(media(SF, k[0], k[1], k[2], sfExt(k[0])), uid), uid);
            send(ex, 200, HTML, page("player", "<div id=\"player\"></div><script>" + conf + "</script>"));
        } else if ((m = match("/jump/(\\d+-\\d+-\\d+)\\.html", path)) != null && parseKey(m.group(1)) != null) {
            send(ex, 200, HTML, page("跳转中", "<p>正在跳转…</p><script>window.location.href=\"/jump2/" + m.group(1) + ".html\";</script>"));
        } else if ((m = match("/jump2/(\\d+-\\d+-\\d+)\\.html", path)) != null && parseKey(m.group(1)) != null) {
            int[] k = parseKey(m.group(1));
            send(ex, 200, HTML, page("播放", "<video id=\"v\"></video><script>var src = \"" + media(SF, k[0], k[1], k[2], sfExt(k[0])) + "\";</script>"));
        } else if ((m = match("/media/((\\d+)-(\\d+)-(\\d+))\\.(mp4|m3u8|ts)", path)) != null && parseKey(m.group(1)) != null
            && !dead(SF, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))) {
            String ext = m.group(5), own = sfExt(Integer.parseInt(m.group(2)));
            if (ext.equals("mp4") && own.equals("mp4")) sendMedia(ex, "sample.mp4", "video/mp4");
            else if (ext.equals("m3u8") && own.equals("m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", playlist(m.group(1)));
            else if (ext.equals("ts") && own.equals("m3u8")) sendMedia(ex, "sample.ts", "video/mp2t");
            else notFound(ex);
        } else notFound(ex);
    }

    static String sefunList(List<Title> ts) {
        StringBuilder b = new StringBuilder("<div class=\"vod-list\">");
        for (Title t : ts)
            b.append(String.format("<div class=\"vod-item\"><a href=\"/voddetail/%d.html\" title=\"%s\"><img data-original=\"/cover/%d.png\" "
                + "src=\"/cover/%d.png\" alt=\"%s\"></a><div class=\"vod-item__name\">%s</div><div class=\"vod-item__note\">%s</div></div>",
                t.id(), t.name(), t.id(), t.id(), t.name(), t.name(), t.badge()));
        return b.append("</div>").toString();
    }

    static List<Title> search(List<Title> ts, String wd) {
        String k = wd == null ? "" : wd.trim().toLowerCase();
        if (k.isEmpty()) return List.of();
        return ts.stream().filter(t -> t.name().toLowerCase().contains(k)).collect(Collectors.toList());
    }

    /** "id-line-ep" of a catalogue title with line 1..2 and episode 1..3, else null. */
    static int[] parseKey(String key) {
        Matcher m = match("(\\d{1,6})-([12])-([123])", key);
        if (m == null || !BY_ID.containsKey(Integer.parseInt(m.group(1)))) return null;
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    static String media(String host, int id, int line, int ep, String ext) {
        return "https://" + host + "/media/" + id + "-" + line + "-" + ep + "." + ext;
    }

    /** JavaScript escape(): %XX for every byte that is not an ASCII letter or digit. */
    static String jsEscape(String s) {
        // Unlike JavaScript's escape(), which leaves @*_+-./ as they are, writes code units up to
        // 0xFF as %XX and larger ones as %uXXXX, this loop escapes every byte of the UTF-8 form.
        // So "a.b-c" becomes "a%2Eb%2Dc" here but stays "a.b-c" under escape(), and 第 becomes
        // %E7%AC%AC here but %u7B2C under escape().
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) b.append(c);
            else b.append(String.format("%%%02X", x & 0xFF));
        }
        return b.toString();
    }

    /** AES/CBC/PKCS5 with key = UTF-8("KEY_PREFIX_PLACEHOLDER" + uid) (32 bytes), IV = "IV_PLACEHOLDER16"; Base64 out. */
    static String encrypt(String plain, String uid) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(("KEY_PREFIX_PLACEHOLDER" + uid).getBytes(StandardCharsets.UTF_8), "AES"),
            new IvParameterSpec("IV_PLACEHOLDER16".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ selector sites (subscription sources)

    static void selectorSite(HttpExchange ex, Site s, String path) throws Exception {
        Matcher m;
        List<Title> mine = Arrays.stream(s.ids()).mapToObj(BY_ID::get).collect(Collectors.toList());
        if (path.equals("/")) send(ex, 200, HTML, page(s.name(), showList(mine)));
        else if (path.equals("/search")) send(ex, 200, HTML, page("搜索", showList(search(mine, param(ex, "wd")))));
        else if ((m = match("/anime/(\\d+)\\.html", path)) != null && carries(s, m.group(1))) {
            Title t = BY_ID.get(Integer.parseInt(m.group(1)));
            StringBuilder tabs = new StringBuilder("<div class=\"line-tabs\">"), boxes = new StringBuilder();
            for (int line = 1; line <= s.lines(); line++) {
                tabs.append("<span class=\"line-name\">线路").append((char) ('A' + line - 1)).append("</span>");
                boxes.append("<div class=\"line-box\"><ul class=\"ep-list\">");
                for (int ep = 1; ep <= 3; ep++)
                    boxes.append(String.format("<li><a class=\"ep\" href=\"/play/%d/%d/%d.html\">第%d集</a></li>", t.id(), line, ep, ep));
                boxes.append("</ul></div>");
            }
            String head = String.format("<meta property=\"og:image\" content=\"https://%s/cover/%d.png\"><meta property=\"og:description\" content=\"%s\">",
                s.host(), t.id(), t.intro());
            send(ex, 200, HTML, page(t.name(), head, "<h1 class=\"show-title\">" + t.name() + "</h1>" + tabs + "</div>" + boxes));
        } else if ((m = match("/play/(\\d+)/(\\d+)/(\\d+)\\.html", path)) != null && onSite(s, m.group(1), m.group(2), m.group(3))) {
            String key = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
            String body = switch (s.play()) {
                case "nested" -> "<iframe src=\"https://" + s.host() + "/embed/" + key + ".html\" allowfullscreen></iframe>";
                case "mkv" -> "<script>var now = \"https://" + s.host() + "/media/" + key + ".mkv\";</script>";
                default -> "<script>var now = \"https://" + s.host() + "/media/" + key + ".mp4\";</script>";
            };
            send(ex, 200, HTML, page("播放", body));
        } else if ((m = match("/embed/(\\d+)-(\\d+)-(\\d+)\\.html", path)) != null && s.play().equals("nested") && onSite(s, m.group(1), m.group(2), m.group(3))) {
            send(ex, 200, HTML, page("embed", "<script>var playUrl = \"" + media(s.host(), Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), "mp4") + "\";</script>"));
        } else if ((m = match("/media/(\\d+)-(\\d+)-(\\d+)\\.(mp4|mkv)", path)) != null && onSite(s, m.group(1), m.group(2), m.group(3))
            && m.group(4).equals(s.play().equals("mkv") ? "mkv" : "mp4")) {
            String ref = ex.getRequestHeaders().getFirst("Referer");
            if (s.play().equals("guarded") && (ref == null || !ref.startsWith("https://" + s.host() + "/"))) send(ex, 403, "text/plain", "stub: Referer required");
            else sendMedia(ex, "sample.mp4", "video/mp4");
        } else notFound(ex);
    }

    static boolean carries(Site s, String id) { return Arrays.stream(s.ids()).anyMatch(i -> String.valueOf(i).equals(id)); }

    static boolean onSite(Site s, String id, String line, String ep) {
        return carries(s, id) && Integer.parseInt(line) >= 1 && Integer.parseInt(line) <= s.lines() && ep.matches("[123]");
    }

    static String showList(List<Title> ts) {
        StringBuilder b = new StringBuilder("<ul class=\"show-list\">");
        for (Title t : ts)
            b.append(String.format("<li class=\"show-card\"><a class=\"show-link\" href=\"/anime/%d.html\" title=\"%s\"><img src=\"/cover/%d.png\" alt=\"%s\"></a>"
                + "<h3 class=\"show-name\">%s</h3><span class=\"show-note\">%s</span></li>", t.id(), t.name(), t.id(), t.name(), t.name(), t.badge()));
        return b.append("</ul>").toString();
    }

    static String subscription() {
        StringBuilder b = new StringBuilder("{\"exportedMediaSourceDataList\":{\"mediaSources\":[");
        for (Site s : SITES.values()) {
            String nested = s.play().equals("nested") ? "https?://" + s.host().replace(".", "\\.") + "/embed/[^\"'<>]+\\.html" : "";
            String video = s.play().equals("mkv") ? "https?://[^\\s\"'<>]+\\.mkv" : "";
            boolean guarded = s.play().equals("guarded");
            b.append(sourceJson(s.name(), s.host(), s.tier(), "来自订阅的" + s.name() + (s.verified() ? "（已验证）" : ""), s.subjectFormat(), s.channelFormat(),
                video, nested, !nested.isEmpty(), guarded ? "{\"Referer\":\"https://" + s.host() + "/\"}" : "{}",
                guarded ? "hc_session=stub; hc_age=1" : "")).append(',');
        }
        // An adult-named source the app filters out; it is not served.
        b.append(sourceJson("Hanime Box", "www.hanime-box.com", 6, "成人站", "indexed", "no-channel", "", "", false, "{}", ""));
        return b.append("]}}").toString();
    }

    static String sourceJson(String name, String host, int tier, String desc, String subjectFmt, String channelFmt,
                             String matchVideo, String matchNested, boolean enableNested, String headersJson, String cookies) {
        return String.format("{\"factoryId\":\"web-selector\",\"version\":2,\"arguments\":{\"name\":%s,\"description\":%s,\"iconUrl\":\"\",\"tier\":%d,"
                + "\"searchConfig\":{\"searchUrl\":%s,\"rawBaseUrl\":%s,\"subjectFormatId\":%s,\"channelFormatId\":%s,"
                + "\"selectorSubjectFormatA\":{\"selectLists\":\"ul.show-list li.show-card > a.show-link\"},"
                + "\"selectorSubjectFormatIndexed\":{\"selectLinks\":\"ul.show-list li.show-card > a.show-link\",\"selectNames\":\"ul.show-list li.show-card .show-name\"},"
                + "\"selectorChannelFormatFlattened\":{\"selectChannelNames\":\"div.line-tabs > span.line-name\",\"selectEpisodeLists\":\"div.line-box > ul.ep-list\",\"selectEpisodesFromList\":\"a.ep\"},"
                + "\"selectorChannelFormatNoChannel\":{\"selectEpisodes\":\"div.line-box > ul.ep-list a.ep\"},"
                + "\"matchVideo\":{\"matchVideoUrl\":%s,\"matchNestedUrl\":%s,\"enableNestedUrl\":%b,\"addHeadersToVideo\":%s,\"cookies\":%s}}}}",
            q(name), q(desc), tier, q("https://" + host + "/search?wd={keyword}"), q("https://" + host + "/"), q(subjectFmt), q(channelFmt),
            q(matchVideo), q(matchNested), enableNested, headersJson, q(cookies));
    }

    /** JSON string literal. */
    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    // ------------------------------------------------------------------ update feed

    static String updateJson() {
        int vc = Integer.parseInt(System.getProperty("stub.update.versionCode", "7").trim());
        return String.format("{\"versionCode\":%d,\"versionName\":\"1.%d\",\"changelog\":\"1. 修复若干播放问题\\n2. 优化番源订阅\","
            + "\"url\":\"https://%s%sapp-release.apk\"}", vc, vc - 1, GITEE, UPDATE_PATH);
    }

    /**
     * Unlike a real APK, which is a ZIP archive, this is 64 KiB of bytes from a Random seeded with
     * 7, identical on every call, with only the first four bytes set by hand.
     */
    static byte[] apk() {
        byte[] b = new byte[64 * 1024];
        new Random(7).nextBytes(b);
        b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
        return b;
    }

    // ------------------------------------------------------------------ media, covers, responses

    static final String HTML = "text/html; charset=utf-8";
    static final Map<String, byte[]> SAMPLES = new ConcurrentHashMap<>();
    static final Map<Integer, byte[]> COVERS = new ConcurrentHashMap<>();

    /** stubs/sample.mp4, or stubs/sample.ts (the same 3.2-s clip as MPEG-TS, the HLS segment). */
    static byte[] sample(String name) throws IOException {
        byte[] d = SAMPLES.get(name);
        if (d == null) SAMPLES.put(name, d = Files.readAllBytes(new File(keystore().getParentFile(), name).toPath()));
        return d;
    }

    /** HLS media playlist of an episode "id-line-ep": its one segment is sample.ts. */
    static String playlist(String key) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXTINF:3.2,\n" + key + ".ts\n#EXT-X-ENDLIST\n";
    }

    /** A sample file with Range support (bytes=a-b, bytes=a-, bytes=-n). */
    static void sendMedia(HttpExchange ex, String name, String type) throws IOException {
        byte[] d = sample(name);
        int n = d.length;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) { send(ex, 200, type, d); return; }
        // Only one range in the bytes unit is understood. A list such as bytes=0-1,4-5 or another
        // unit such as items=0-5 fails this match and gets 416 below. HTTP instead has a server
        // ignore a Range in a unit it does not understand and send the whole body with 200, and
        // lets it answer a list of ranges with multipart/byteranges.
        Matcher m = match("bytes=(\\d*)-(\\d*)", range.trim());
        long s = -1, e = -1;
        if (m != null && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) { s = Math.max(0, n - Long.parseLong(m.group(2))); e = n - 1; }
            else { s = Long.parseLong(m.group(1)); e = m.group(2).isEmpty() ? n - 1 : Math.min(Long.parseLong(m.group(2)), n - 1); }
        }
        if (s < 0 || s >= n || s > e) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            send(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + e + "/" + n);
        send(ex, 206, type, Arrays.copyOfRange(d, (int) s, (int) e + 1));
    }

    static byte[] cover(int id) {
        return COVERS.computeIfAbsent(id, k -> {
            BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((k * 37 % 360) / 360f, 0.5f, 0.85f);
            for (int y = 0; y < 120; y++) for (int x = 0; x < 90; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        });
    }

    static String page(String title, String body) { return page(title, "", body); }

    static String page(String title, String head, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + head + "</head><body>" + body + "</body></html>";
    }

    static void notFound(HttpExchange ex) throws IOException { send(ex, 404, "text/plain", "stub: not found"); }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}
