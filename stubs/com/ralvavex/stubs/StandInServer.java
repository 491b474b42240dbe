/*
 * Stand-in server for the four fixed hosts the library calls, for tests and the example:
 *   store.example            book catalogue (genres.asp, search.asp, Details.asp), download
 *                            information (demo.asp) and the book files and covers themselves;
 *   images.example           covers scaled to the size asked (prototypes/image.aspx);
 *   www.feedstore.example    feed catalogue (enews/genres.asp, enews/search.asp), the RSS, RDF
 *                            and Atom feed files and their article pages;
 *   www.feedservice.example  article body extraction (prototypes/extract.aspx).
 * The device's WebLoader maps http://<host> to http://localhost:PORT/<host> and keeps the rest
 * byte for byte, so the first path segment names the host. Everything is served from the small
 * files of the data folder (stubs/data): books.txt, feeds.txt, books/, covers/, feeds/, articles/.
 * Start: java com.ralvavex.stubs.StandInServer [port (8080)] [data folder (stubs/data)]
 */
package com.ralvavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer
{
    /** The hosts stood in for; URLs naming them (u=, links handed out) resolve to the data folder. */
    public static final List<String> HOSTS = Arrays.asList("store.example", "images.example",
            "www.feedstore.example", "www.feedservice.example");

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
    private static final Pattern SCRIPT_STYLE = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>");

    private final File dir;

    private StandInServer(File dir)
    {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Stand-in server: http://localhost:" + server.getAddress().getPort() + "/<host>/...");
    }

    /** Starts the server on the loopback address; port 0 takes any free port (see getAddress()). */
    public static HttpServer start(int port, File dataDir) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInServer(dataDir)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            switch (host + rest)
            {
                case "store.example/webservices/ebooks/genres.asp":
                    xml(ex, genres("books.txt"));
                    return;
                case "store.example/webservices/ebooks/search.asp":
                    xml(ex, searchBooks(param(query, "GenreID"), param(query, "Search").toLowerCase()));
                    return;
                case "store.example/webservices/ebooks/Details.asp":
                    xml(ex, details(param(query, "ID")));
                    return;
                case "store.example/webservices/download/demo.asp":
                    xml(ex, downloadInfo(param(query, "BookID")));
                    return;
                case "www.feedstore.example/webservices/enews/genres.asp":
                    xml(ex, genres("feeds.txt"));
                    return;
                case "www.feedstore.example/webservices/enews/search.asp":
                    xml(ex, searchFeeds(param(query, "GenreID"), param(query, "Search").toLowerCase()));
                    return;
                case "images.example/prototypes/image.aspx":
                case "www.feedservice.example/prototypes/image.aspx":
                    image(ex, resolve(param(query, "u")), Integer.parseInt(param(query, "s")));
                    return;
                case "www.feedservice.example/prototypes/extract.aspx":
                    extract(ex, resolve(param(query, "u")));
                    return;
                default:
                    File f = HOSTS.contains(host) ? file(rest) : null;
                    send(ex, f == null ? 404 : 200, f == null ? "text/plain" : contentType(f.getName()),
                            f == null ? new byte[0] : Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e)
        {
            send(ex, e instanceof FileNotFoundException ? 404 : 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    /**
     * A query parameter, decoded; "" when absent. u is everything after "&u=", decoded (the
     * library encodes the article and image URLs it passes there, not the cover path).
     */
    static String param(String query, String name)
    {
        if (name.equals("u"))
        {
            int i = ("&" + query).indexOf("&u=");
            return i < 0 ? "" : URLDecoder.decode(query.substring(i + 2), UTF_8);
        }
        for (String pair : query.split("&"))
        {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
        }
        return "";
    }

    /** The data file a URL on one of the four hosts names (its query dropped), or null. */
    private File resolve(String url)
    {
        for (String host : HOSTS)
        {
            if (url.startsWith("http://" + host + "/"))
            {
                String path = url.substring(7 + host.length());
                return file(path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?')));
            }
        }
        return null;
    }

    private File file(String path)
    {
        File f = new File(dir, path);
        return path.contains("..") || !f.isFile() ? null : f;
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".prc")) return "application/x-ralvavex-ebook";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }

    /** The tab-separated lines of a catalogue file that start with kind ('#' lines are comments). */
    private List<String[]> rows(String file, String kind) throws IOException
    {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, file).toPath(), UTF_8))
        {
            if (line.startsWith(kind + "\t")) rows.add(line.split("\t"));
        }
        return rows;
    }

    private String genreName(String file, String id) throws IOException
    {
        return rows(file, "genre").stream().filter(g -> g[1].equals(id)).map(g -> g[2]).findFirst().orElse("");
    }

    private String[] book(String id) throws IOException
    {
        return rows("books.txt", "book").stream().filter(b -> b[1].equals(id)).findFirst().orElse(null);
    }

    /** Store genres: Item ID="…" with the name; feed genres: Genre id="…" with Name and Count. */
    private String genres(String file) throws IOException
    {
        StringBuilder out = new StringBuilder("<Genres>\n");
        for (String[] g : rows(file, "genre"))
        {
            if (file.equals("books.txt"))
            {
                out.append("<Item ID=\"").append(g[1]).append("\">").append(esc(g[2])).append("</Item>\n");
            } else
            {
                long count = rows(file, "feed").stream().filter(f -> f[2].equals(g[1])).count();
                out.append("<Genre id=\"").append(g[1]).append("\"><Name>").append(esc(g[2]))
                        .append("</Name><Count>").append(count).append("</Count></Genre>\n");
            }
        }
        return out.append("</Genres>\n").toString();
    }

    // book row: book, id, genre id, name, author, price, cover, file (- = none), description
    private String bookItem(String[] b, boolean details) throws IOException
    {
        return "<Item ID=\"" + b[1] + "\"><Name>" + esc(b[3]) + "</Name><Genre ID=\"" + b[2] + "\">"
                + esc(genreName("books.txt", b[2])) + "</Genre><Cover>/covers/" + b[6] + "</Cover><Author>"
                + esc(b[4]) + "</Author><FormattedSitePrice>" + esc(b[5]) + "</FormattedSitePrice>"
                + (details ? "<Description>" + esc(b[8]) + "</Description>" : "") + "</Item>\n";
    }

    private String searchBooks(String genreId, String text) throws IOException
    {
        StringBuilder out = new StringBuilder("<Books>\n");
        for (String[] b : rows("books.txt", "book"))
        {
            if ((genreId.isEmpty() || genreId.equals(b[2]))
                    && (b[3].toLowerCase().contains(text) || b[4].toLowerCase().contains(text)))
            {
                out.append(bookItem(b, false));
            }
        }
        return out.append("</Books>\n").toString();
    }

    private String details(String id) throws IOException
    {
        String[] b = book(id);
        return b == null ? failure("No book with ID " + id) : "<Details>\n" + bookItem(b, true) + "</Details>\n";
    }

    private String downloadInfo(String id) throws IOException
    {
        String[] b = book(id);
        File f = b == null ? null : file("/books/" + b[7]);
        if (f == null)
        {
            return failure(b == null ? "No book with ID " + id : b[3] + " cannot be downloaded");
        }
        return "<Download>\n<DownloadLink>http://store.example/books/" + b[7] + "</DownloadLink>\n<FileSize>"
                + f.length() + "</FileSize>\n</Download>\n";
    }

    private static String failure(String message)
    {
        return "<Error>\n<Description>" + esc(message) + "</Description>\n</Error>\n";
    }

    // feed row: feed, name, genre id, contributor, downloads, language, file
    private String searchFeeds(String genreId, String text) throws IOException
    {
        StringBuilder out = new StringBuilder("<Items>\n");
        for (String[] f : rows("feeds.txt", "feed"))
        {
            if ((genreId.isEmpty() || genreId.equals(f[2])) && f[1].toLowerCase().contains(text))
            {
                out.append("<Item><Name>").append(esc(f[1])).append("</Name><Genre id=\"").append(f[2]).append("\">")
                        .append(esc(genreName("feeds.txt", f[2]))).append("</Genre><Contributor>").append(esc(f[3]))
                        .append("</Contributor><NbDownload>").append(f[4]).append("</NbDownload><Language>")
                        .append(f[5]).append("</Language><Url>http://www.feedstore.example/feeds/").append(f[6])
                        .append("</Url></Item>\n");
            }
        }
        return out.append("</Items>\n").toString();
    }

    /** The image scaled to fit size x size, keeping its aspect ratio, as JPEG. */
    private static void image(HttpExchange ex, File f, int size) throws IOException
    {
        BufferedImage source = f == null ? null : ImageIO.read(f);
        if (source == null) throw new FileNotFoundException("no image");
        double scale = Math.min((double) size / source.getWidth(), (double) size / source.getHeight());
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    /** The content of the page's body without script and style elements: an HTML fragment. */
    private static void extract(HttpExchange ex, File f) throws IOException
    {
        if (f == null) throw new FileNotFoundException("no page");
        Matcher body = BODY.matcher(new String(Files.readAllBytes(f.toPath()), UTF_8));
        String text = body.find() ? SCRIPT_STYLE.matcher(body.group(1)).replaceAll("").trim() : "";
        send(ex, 200, "text/html; charset=utf-8", text.getBytes(UTF_8));
    }

    private static String esc(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void xml(HttpExchange ex, String xml) throws IOException
    {
        send(ex, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
