// A stand-in for the manga site (mangaindo.net) and the store page (play.google.com), serving them on this machine from catalog.json, for tests and manual runs.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInSite {
    static final String BASE = "https://mangaindo.net";
    static final String HTML = "text/html; charset=utf-8";
    static final String JSON = "application/json; charset=utf-8";
    static final String PNG = "image/png";
    /** System property key holding the running servers; shared by every class loader in the JVM. */
    static final String STARTED = "standin.site";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class Catalog {
        String storeVersion;
        int perPage;
        List<String> forbidden;
        List<Manga> manga;
    }

    static class Manga {
        String slug, title, author, published, status, serialization, score, alternative, description, views, updated;
        List<String> genres;
        List<Chapter> chapters;
    }

    static class Chapter {
        String title;
        int pages;
    }

    /** An answer ready to send: status code, content type and body. */
    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in site serving on 127.0.0.1:");
        System.out.println("  " + BASE + "/page/1  /manga/page/1  /manga-lists/  /manga/SLUG/  /genres/GENRE/page/1");
        System.out.println("  " + BASE + "/wp-json/wp/v2/posts?slug=CHAPTER  /img/cover/SLUG.png  /img/page/CHAPTER/1.png");
        System.out.println("  http://mangaindo.net/forbidden.php");
        System.out.println("  https://play.google.com/store/apps/details?id=id.caltelin.mangatime&hl=in");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        Properties props = System.getProperties();
        synchronized (props) { // class-level locks differ per class loader; the properties do not
            if (props.get(STARTED) != null) {
                return;
            }
            System.setProperty("java.awt.headless", "true");
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-site");
                t.setDaemon(true);
                return t;
            });
            List<HttpServer> servers = new ArrayList<>();
            try {
                servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                servers.add(https);
                https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            } catch (Exception e) {
                servers.forEach(s -> s.stop(0));
                throw new IllegalStateException("stand-in site could not start", e);
            }
            // The servers' dispatcher threads inherit daemon status from the thread that starts them,
            // so starting them from a daemon thread lets a test JVM exit without stopping them.
            Thread starter = new Thread(() -> servers.forEach(s -> {
                s.createContext("/", StandInSite::handle);
                s.setExecutor(pool);
                s.start();
            }));
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            props.put(STARTED, servers);
        }
    }

    static SSLContext tls() throws Exception {
        char[] pass = System.getProperty("site.storePass", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            if ("true".equals(System.getProperty("site.down"))) {
                r = new Reply(503, HTML, new byte[0]);
            } else {
                URI uri = ex.getRequestURI();
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
                r = route(load(), host, uri.getPath(), uri.getRawQuery());
                if (r == null) {
                    r = new Reply(404, HTML, utf8(page("404", "<h1>Halaman tidak ditemukan</h1>")));
                }
            }
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", utf8(e.toString()));
        }
        try {
            // About a network round trip, as a remote site takes: screens lay themselves out before an answer comes.
            Thread.sleep(Long.getLong("site.latency", 50));
            // site.stall names a path: the next request for it is answered only after a minute.
            String stall = System.getProperty("site.stall");
            if (stall != null && ex.getRequestURI().getPath().startsWith(stall)) {
                System.clearProperty("site.stall");
                Thread.sleep(60000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean noBody = r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.code, noBody ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!noBody) {
                out.write(r.body);
            }
        }
    }

    static Catalog load() throws IOException {
        String path = System.getProperty("site.catalog", "stubs/site/catalog.json");
        return GSON.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Catalog.class);
    }

    /** Picks the page for a request path; null means 404. */
    static Reply route(Catalog c, String host, String path, String query) throws IOException {
        Matcher m;
        if (path.equals("/store/apps/details")) {
            return host.startsWith("play.google.com") ? html("Manga Time", store(c)) : null;
        }
        if (path.equals("/forbidden.php")) {
            JsonObject o = new JsonObject();
            o.add("manga", GSON.toJsonTree(c.forbidden));
            return new Reply(200, JSON, utf8(GSON.toJson(o)));
        }
        if ((m = match("/(?:page/([^/]+)/?)?", path)) != null) {
            return html("Mangaindo", home(c, pageOf(c.manga, c.perPage, m.group(1) == null ? "1" : m.group(1))));
        }
        if ((m = match("/manga/page/([^/]+)/?", path)) != null) {
            return html("Daftar Manga", listing(pageOf(c.manga, c.perPage, m.group(1))));
        }
        if ((m = match("/genres/([^/]+)/page/([^/]+)/?", path)) != null) {
            String slug = m.group(1);
            List<Manga> inGenre = c.manga.stream()
                    .filter(x -> x.genres.stream().anyMatch(g -> genreSlug(g).equals(slug))).collect(Collectors.toList());
            return html("Genre", listing(pageOf(inGenre, c.perPage, m.group(2))));
        }
        if (match("/manga-lists/?", path) != null) {
            return html("Daftar Manga", mangaLists(c));
        }
        if ((m = match("/manga/([^/]+)/?", path)) != null) {
            Manga x = manga(c, m.group(1));
            return x == null ? null : html(x.title, detail(x));
        }
        if (path.equals("/wp-json/wp/v2/posts")) {
            // A request with no slug gets an empty array here, because param gives "" and no
            // chapter slug is empty; WordPress instead answers a posts request without a slug
            // filter with the latest posts, one page of them.
            return new Reply(200, JSON, utf8(GSON.toJson(posts(c, param(query, "slug")))));
        }
        if ((m = match("/img/cover/([^/]+)\\.png", path)) != null) {
            Manga x = manga(c, m.group(1));
            return x == null ? null : new Reply(200, PNG, png(x.slug, 60, 90));
        }
        if ((m = match("/img/page/([^/]+)/(\\d{1,4})\\.png", path)) != null) {
            Chapter ch = chapter(c, m.group(1));
            int i = Integer.parseInt(m.group(2));
            return ch == null || i < 1 || i > ch.pages ? null : new Reply(200, PNG, png(m.group(1) + "/" + i, 80, 120));
        }
        return null;
    }

    static String home(Catalog c, List<Manga> items) {
        if (items == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<div class=\"ltsc\">");
        for (Manga m : items) {
            b.append("<div class=\"mng\"><div class=\"thumb\"><a href=\"").append(mangaUrl(m)).append("\"><img src=\"")
                    .append(cover(m)).append("\"></a></div><div class=\"title\">").append(link(mangaUrl(m), m.title))
                    .append("<span class=\"post-date\">").append(esc(m.updated)).append("</span></div><ul>");
            for (Chapter ch : m.chapters) {
                b.append("<li>").append(link(chapterUrl(m, ch), ch.title)).append("</li>");
            }
            b.append("</ul></div>");
        }
        b.append("</div><div class=\"serieslist\"><ul>");
        for (Manga m : c.manga) {
            b.append("<li><div class=\"imgseries\"><img src=\"").append(cover(m)).append("\"></div><div class=\"leftseries\"><h2>")
                    .append(link(mangaUrl(m), m.title)).append("</h2><span class=\"bt\">").append(esc(m.views)).append("</span></div></li>");
        }
        b.append("</ul></div>");
        for (Manga m : c.manga.subList(0, Math.min(5, c.manga.size()))) {
            b.append("<div class=\"carousel-cell\"><a href=\"").append(mangaUrl(m)).append("\" title=\"").append(esc(m.title))
                    .append("\"><img src=\"").append(cover(m)).append("\"></a></div>");
        }
        return b.toString();
    }

    static String listing(List<Manga> items) {
        if (items == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<div class=\"allgreen genrelst\"><ul>");
        for (Manga m : items) {
            b.append("<li><div class=\"anipost\"><div class=\"thumb\"><img src=\"").append(cover(m))
                    .append("\"></div></div><div class=\"left\"><a href=\"").append(mangaUrl(m)).append("\" title=\"")
                    .append(esc(m.title)).append("\"><h2>").append(esc(m.title)).append("</h2></a></div><div class=\"info\"><span><b>Status</b>: ")
                    .append(esc(m.status)).append("</span><div class=\"g\">");
            for (String g : m.genres) {
                b.append(link(genreUrl(g), g));
            }
            b.append("</div></div></li>");
        }
        return b.append("</ul></div>").toString();
    }

    static String mangaLists(Catalog c) {
        StringBuilder b = new StringBuilder("<div class=\"genres\"><ul>");
        TreeSet<String> genres = new TreeSet<>();
        c.manga.forEach(m -> genres.addAll(m.genres));
        for (String g : genres) {
            b.append("<li>").append(link(genreUrl(g), g)).append("</li>");
        }
        b.append("</ul></div><div class=\"soralist\"><ul>");
        List<Manga> sorted = new ArrayList<>(c.manga);
        sorted.sort(Comparator.comparing(m -> m.title.toLowerCase(Locale.ROOT)));
        for (Manga m : sorted) {
            b.append("<li>").append(link(mangaUrl(m), m.title)).append("</li>");
        }
        return b.append("</ul></div>").toString();
    }

    static String detail(Manga m) {
        StringBuilder b = new StringBuilder("<div class=\"animeinfo\"><div class=\"lm\"><div class=\"imgdesc\"><img src=\"")
                .append(cover(m)).append("\"><div class=\"listinfo\"><ul>")
                .append(info("Author", m.author)).append(info("Published", m.published)).append(info("Status", m.status));
        if (m.serialization != null) {
            b.append(info("Serialization", m.serialization));
        }
        b.append(info("Score", m.score)).append(info("Alternative", m.alternative)).append("<li><b>Genres</b>: ");
        for (int i = 0; i < m.genres.size(); i++) {
            b.append(i > 0 ? ", " : "").append(link(genreUrl(m.genres.get(i)), m.genres.get(i)));
        }
        b.append("</li></ul></div></div></div><div class=\"rm\"><h1>").append(esc(m.title)).append("</h1><div class=\"desc\"><p>")
                .append(esc(m.description)).append("</p></div><div class=\"cl\"><ul>");
        for (Chapter ch : m.chapters) {
            b.append("<li><span class=\"leftoff\">").append(link(chapterUrl(m, ch), ch.title)).append("</span></li>");
        }
        return b.append("</ul></div></div></div>").toString();
    }

    static String store(Catalog c) {
        String[][] rows = {{"Diupdate", "1 Desember 2026"}, {"Ukuran", "5,2M"}, {"Versi Saat Ini", c.storeVersion}};
        StringBuilder b = new StringBuilder("<h1>Manga Time</h1>");
        for (String[] row : rows) {
            b.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(esc(row[0]))
                    .append("</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">").append(esc(row[1]))
                    .append("</span></div></span></div>");
        }
        return b.toString();
    }

    /** The WordPress posts answer: one post for a known chapter slug, otherwise none. */
    static JsonArray posts(Catalog c, String slug) {
        JsonArray result = new JsonArray();
        // Post ids here are counters that start at 101 and rise once per chapter in catalog order,
        // so adding or reordering chapters in catalog.json shifts them; WordPress instead gives
        // each post the id stored in its database.
        int id = 100;
        for (Manga m : c.manga) {
            for (Chapter ch : m.chapters) {
                id++;
                if (!chapterSlug(m, ch).equals(slug)) {
                    continue;
                }
                List<String> paras = new ArrayList<>();
                for (int i = 1; i <= ch.pages; i++) {
                    paras.add("<p><img src=\"" + BASE + "/img/page/" + slug + "/" + i + ".png\"></p>");
                }
                // Each post carries only id, slug, title.rendered and content.rendered; a
                // WordPress posts answer holds many more fields, such as date, link, excerpt and
                // status.
                JsonObject post = new JsonObject();
                post.addProperty("id", id);
                post.addProperty("slug", slug);
                post.add("title", rendered(ch.title));
                post.add("content", rendered(paras.isEmpty() ? "<p>Belum ada gambar.</p>" : String.join("\n", paras)));
                result.add(post);
            }
        }
        return result;
    }

    static JsonObject rendered(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("rendered", text);
        return o;
    }

    /** A plain PNG in a colour taken from the name, with a darker band placed by the name too. */
    static byte[] png(String name, int w, int h) throws IOException {
        int hash = name.hashCode() * 0x9E3779B9; // spreads near-equal names apart
        Color colour = new Color(Color.HSBtoRGB((hash >>> 8) / 16777216f, 0.45f, 0.9f));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour.darker().darker());
        g.fillRect(0, Math.floorMod(name.hashCode() * 7, h - h / 4), w, h / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Items of 1-based page n in order, or null when n is not a page that exists. */
    static List<Manga> pageOf(List<Manga> all, int perPage, String n) {
        int p;
        try {
            p = Integer.parseInt(n);
        } catch (NumberFormatException e) {
            return null;
        }
        if (p < 1 || (long) (p - 1) * perPage >= all.size()) {
            return null;
        }
        return all.subList((p - 1) * perPage, Math.min(all.size(), p * perPage));
    }

    static Manga manga(Catalog c, String slug) {
        return c.manga.stream().filter(m -> m.slug.equals(slug)).findFirst().orElse(null);
    }

    static Chapter chapter(Catalog c, String slug) {
        for (Manga m : c.manga) {
            for (Chapter ch : m.chapters) {
                if (chapterSlug(m, ch).equals(slug)) {
                    return ch;
                }
            }
        }
        return null;
    }

    static String chapterSlug(Manga m, Chapter ch) {
        return m.slug + "-chapter-" + ch.title.substring(ch.title.lastIndexOf(' ') + 1).replace('.', '-');
    }

    static String mangaUrl(Manga m) {
        return BASE + "/manga/" + m.slug + "/";
    }

    static String chapterUrl(Manga m, Chapter ch) {
        return BASE + "/" + chapterSlug(m, ch) + "/";
    }

    static String genreSlug(String genre) {
        return genre.toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    static String genreUrl(String genre) {
        return BASE + "/genres/" + genreSlug(genre) + "/";
    }

    static String cover(Manga m) {
        return BASE + "/img/cover/" + m.slug + ".png";
    }

    static String link(String url, String text) {
        return "<a href=\"" + esc(url) + "\">" + esc(text) + "</a>";
    }

    static String info(String label, String value) {
        return "<li><b>" + label + "</b>: " + esc(value) + "</li>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return "";
    }

    static Reply html(String title, String body) {
        return body == null ? null : new Reply(200, HTML, utf8(page(title, body)));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>\n"
                + body + "\n</body></html>\n";
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
