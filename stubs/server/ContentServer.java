// Stand-in for the IPLD content server (hierarchy, data, format/search, bydate, pageview, linked PDF documents) and the SOAP auth server, which always refuses.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Usage: java ContentServer.java PORT DATAFILE. Serves 127.0.0.1:PORT/{hierarchy,data,format/search,bydate,pageview,auth,docs/*.pdf}; exits at end of stdin. */
public class ContentServer {
    record Topic(String id, String type, String frontPage, String name, String friendly) {}
    record Story(String id, String topic, String date, String title, String text) {}
    record View(String story, int reads, int emails, long time) {}

    static final int PAGE = 25;
    static String api;
    static final List<Topic> topics = new ArrayList<>();
    static final List<Story> stories = new ArrayList<>(); // newest first
    static final List<View> views = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getDocumentElement();
        api = root.getAttribute("apiversion");
        NodeList t = root.getElementsByTagName("topic"), s = root.getElementsByTagName("story");
        for (int i = 0; i < t.getLength(); i++) {
            Element e = (Element) t.item(i);
            topics.add(new Topic(e.getAttribute("id"), e.getAttribute("type"), e.getAttribute("frontPage"), e.getAttribute("name"), e.getAttribute("friendly")));
        }
        for (int i = 0; i < s.getLength(); i++) {
            Element e = (Element) s.item(i);
            String date = fmt.format(new Date(now - Long.parseLong(e.getAttribute("age")) * 3600000L));
            String text = e.getTextContent().trim().replace("{server}", "http://127.0.0.1:" + args[0] + "/");
            stories.add(new Story(e.getAttribute("id"), e.getAttribute("topic"), date, e.getAttribute("title"), text));
        }
        stories.sort(Comparator.comparing(Story::date).reversed());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ContentServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Thread eof = new Thread(() -> {
            try {
                while (System.in.read() >= 0) { }
            } catch (IOException e) { }
            System.exit(0);
        });
        eof.setDaemon(true);
        eof.start();
        System.out.println("ready");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), reply, type = "application/json; charset=utf-8";
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, List<String>> p = params(body);
            switch (path) {
                case "/auth" -> { reply = refusal(); type = "text/xml; charset=utf-8"; }
                case "/hierarchy" -> { reply = hierarchy(); type = "text/xml; charset=utf-8"; }
                case "/data" -> reply = data(p);
                case "/format/search" -> reply = search(p);
                case "/bydate" -> reply = byDate(p);
                case "/pageview" -> reply = pageView(body);
                default -> {
                    if (path.startsWith("/docs/") && path.endsWith(".pdf")) {
                        reply = pdf(path.substring(6));
                        type = "application/pdf";
                        break;
                    } reply = "not found"; status = 404; type = "text/plain"; }
            }
        } catch (RuntimeException e) {
            reply = "bad request: " + e;
            status = 400;
            type = "text/plain";
        }
        byte[] b = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** Form fields as ServerUtils writes them ("appID=8000&topicID=1&topicID=2&itemCount=3"). */
    static Map<String, List<String>> params(String body) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.computeIfAbsent(kv.substring(0, i), k -> new ArrayList<>()).add(URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    static String one(Map<String, List<String>> p, String key, String dflt) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() || v.get(0).isEmpty() ? dflt : v.get(0);
    }

    static int num(Map<String, List<String>> p, String key, int dflt) {
        return Integer.parseInt(one(p, key, String.valueOf(dflt)).trim());
    }

    /** SOAP reply read by ParserUtils.getAuthorizeCode: 60017, authentication failed, whatever was sent. */
    static String refusal() {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<AuthenticateIcUserResponse xmlns=\"http://wk.lbo-cpg.core.auth.ws/cwd/2011/07\">"
                + "<AuthenticateIcUserResult xmlns:a=\"http://schemas.datacontract.org/2004/07/AuthWService.BLEntities\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><a:ws_ret_code>60017</a:ws_ret_code>"
                + "<a:ws_ret_msg>Authentication failed</a:ws_ret_msg><a:ws_us_token i:nil=\"true\" /></AuthenticateIcUserResult>"
                + "</AuthenticateIcUserResponse></s:Body></s:Envelope>";
    }

    /** Outline tree read by Hierarchy.parseRSS / fetchApi: one Grouping per topic type, its topics as children. */
    static String hierarchy() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><opml version=\"1.0\"><head><title>IPLD</title></head><body>");
        sb.append("<outline type=\"Root\" text=\"IPLD\" apiversion=\"").append(xml(api)).append("\">");
        for (String[] g : new String[][] {{"Topic", "Topics"}, {"Jurisdiction", "Jurisdictions"}, {"Document", "Document Types"}}) {
            sb.append("<outline type=\"Grouping\" name=\"").append(g[1]).append("\">");
            for (Topic t : topics)
                if (t.type().equals(g[0]))
                    sb.append(String.format("<outline type=\"link\" name=\"%s\" TopicID=\"%s\" TopicName=\"%s\" Type=\"%s\" FrontPageDefault=\"%s\" UserFriendlyName=\"%s\"/>",
                            xml(t.name()), xml(t.id()), xml(t.name()), xml(t.type()), xml(t.frontPage()), xml(t.friendly())));
            sb.append("</outline>");
        }
        return sb.append("</outline></body></opml>").toString();
    }

    /** Each asked topic's newest itemCount stories; with popular=..., the most read/emailed stories. */
    static String data(Map<String, List<String>> p) {
        int count = num(p, "itemCount", 15);
        List<String> rows = new ArrayList<>();
        String popular = one(p, "popular", null);
        if (popular != null) {
            String id = one(p, "topicID", "");
            popular(popular).limit(count).forEach(s -> rows.add(row(s, id)));
        } else {
            for (String id : p.getOrDefault("topicID", List.of()))
                stories.stream().filter(s -> s.topic().equals(id)).limit(count).forEach(s -> rows.add(row(s, s.topic())));
        }
        return articles(rows, null);
    }

    /** Last24Hours / ReadThisWeek: reads in the last 1 / 7 days; SharedThisWeek: emails in the last 7 days. Most first;
     *  ties and stories never counted follow newest first, so each list is full (an empty one marks the topic unavailable). */
    static Stream<Story> popular(String name) {
        if (!List.of("Last24Hours", "ReadThisWeek", "SharedThisWeek").contains(name)) return Stream.empty();
        int days = name.equals("Last24Hours") ? 1 : 7;
        boolean mail = name.equals("SharedThisWeek");
        long since = System.currentTimeMillis() - days * 86400000L;
        Map<String, Integer> n = new HashMap<>();
        synchronized (views) {
            for (View v : views)
                if (v.time() >= since) n.merge(v.story(), mail ? v.emails() : v.reads(), Integer::sum);
        }
        return stories.stream().sorted(Comparator.comparingInt(s -> -n.getOrDefault(s.id(), 0)));
    }

    /** Stories whose title or text hold every word of q (any case), PAGE a page. */
    static String search(Map<String, List<String>> p) {
        List<String> words = new ArrayList<>(List.of(one(p, "q", "").trim().split("\\s+")));
        words.removeIf(String::isEmpty);
        List<String> rows = new ArrayList<>();
        stories.stream().filter(s -> !words.isEmpty() && words.stream().allMatch(w -> plain(s).contains(w.toLowerCase())))
                .skip((long) num(p, "page", 0) * PAGE).limit(PAGE).forEach(s -> rows.add(row(s, s.topic())));
        return articles(rows, words);
    }

    static String plain(Story s) {
        return (s.title() + " " + s.text().replaceAll("<[^>]*>", " ")).toLowerCase();
    }

    /** Stories dated on/after startdate and before enddate (the app sends the last day + 1), or from startdate on. */
    static String byDate(Map<String, List<String>> p) {
        String start = one(p, "startdate", ""), end = one(p, "enddate", null);
        List<String> rows = new ArrayList<>();
        stories.stream().filter(s -> s.date().compareTo(start) >= 0 && (end == null || s.date().compareTo(end) < 0))
                .skip((long) num(p, "page", 0) * PAGE).limit(PAGE).forEach(s -> rows.add(row(s, s.topic())));
        return articles(rows, null);
    }

    /** Records the rows of {"appID":..,"pages":{"keys":[..],"values":[[..],..]}} as Details posts them, stamped on receipt. */
    static String pageView(String json) {
        Matcher m = Pattern.compile("\\[([^\\[\\]]*)\\]").matcher(json);
        List<List<String>> arrays = new ArrayList<>();
        while (m.find()) {
            List<String> a = new ArrayList<>();
            for (String v : m.group(1).split(",")) a.add(v.trim().replaceAll("^\"|\"$", ""));
            arrays.add(a);
        }
        List<String> keys = arrays.remove(0);
        int story = keys.indexOf("storyID"), reads = keys.indexOf("readCount"), emails = keys.indexOf("emailCount");
        long now = System.currentTimeMillis();
        for (List<String> r : arrays)
            views.add(new View(r.get(story), Integer.parseInt(r.get(reads)), Integer.parseInt(r.get(emails)), now));
        return "{\"recorded\":" + arrays.size() + "}";
    }

    /** One row as ParserUtils reads it: 0 ID, 1 title, 2 description, 3 date, 4 topicID. */
    static String row(Story s, String topic) {
        return "[" + String.join(",", js(s.id()), js(s.title()), js(s.text()), js(s.date()), js(topic)) + "]";
    }

    static String articles(List<String> rows, List<String> keywords) {
        StringBuilder sb = new StringBuilder("{\"articles\":{\"keys\":[\"ID\",\"title\",\"description\",\"date\",\"topicID\"],\"values\":[");
        sb.append(String.join(",", rows)).append("]}");
        if (keywords != null) sb.append(",\"keywords\":[").append(String.join(",", keywords.stream().map(ContentServer::js).toList())).append("]");
        return sb.append("}").toString();
    }

    /** The linked document: a one-page PDF that names it. */
    static String pdf(String name) {
        String page = "BT /F1 14 Tf 20 50 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        return "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R"
                + " /Resources <</Font <</F1 <</Type /Font /Subtype /Type1 /BaseFont /Helvetica>>>>>>>> endobj\n"
                + "4 0 obj <</Length " + page.length() + ">> stream\n" + page + "\nendstream endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n";
    }

    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
