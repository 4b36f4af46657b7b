/*
 * Routes each request by method and path in dispatch to one handler, which reads its answer from
 * files in dataDir or stores the body under receivedDir and sends the reply itself. Every reply,
 * including a 404 or a 500 with the exception text, returns its status, which dispatch prints.
 * Uploads need calls in order: getUploadUrl adds a fresh name to issuedUploads, a PUT to /uploads/
 * is accepted only for a name in that set, and saveSubmission is accepted only for an issued name
 * whose file exists, whose challengeId appears in crowds.json and whose size header matches that
 * file's length.
 */
package stubserver;

/*
 * Stand-in for the app's servers (crowds API, clip uploads, remote logs, banners, migration message,
 * issue reporter): one small HTTP server on the loopback address, written from the app's callers.
 * It answers from its data folder (stubs/server-data, see README.txt there), read afresh on every
 * request, and keeps what it is sent (uploads, submissions, logs, reports, status checks) in a
 * received folder. Run: java -cp <classes> stubserver.StubServer [port [dataDir [receivedDir]]]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer
{
    public static final int DEFAULT_PORT = 8765;

    /**
     * Challenge date keys: a number in the data is an offset in days from today, sent as yyyy-MM-dd.
     */
    private static final List<String> DATE_KEYS = Arrays.asList("start", "ends", "contentStart", "contentEnd");
    private static final List<String> SUBMISSION_HEADERS = Arrays.asList("challengeId", "emailAddress", "latitude",
            "longitude", "tags", "name", "location", "device", "clipDate", "size", "file_name");
    private static final String JSON = "application/json; charset=utf-8";

    private HttpServer server;
    private ExecutorService executor;
    private File dataDir;
    private File receivedDir;
    private final Set<String> issuedUploads = Collections.synchronizedSet(new HashSet<String>());
    private final AtomicInteger counter = new AtomicInteger();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data");
        StubServer stubServer = new StubServer();
        stubServer.start(port, data, args.length > 2 ? new File(args[2]) : null);
        System.out.println("StubServer on " + stubServer.getBaseUrl() + " data " + data.getAbsolutePath()
                + " received " + stubServer.getReceivedDir().getAbsolutePath());
    }

    public void start(int port, File dataDir) throws IOException
    {
        start(port, dataDir, null);
    }

    /**
     * Port 0 takes any free port. A null receivedDir means a new temp folder.
     */
    public synchronized void start(int port, File dataDir, File receivedDir) throws IOException
    {
        this.dataDir = dataDir;
        this.receivedDir = receivedDir != null ? receivedDir : Files.createTempDirectory("stubserver").toFile();
        this.receivedDir.mkdirs();
        executor = Executors.newCachedThreadPool(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                dispatch(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop()
    {
        if(server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public File getReceivedDir()
    {
        return receivedDir;
    }

    private void dispatch(HttpExchange ex) throws IOException
    {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try
        {
            if(path.equals("/crowds/v2") && method.equals("GET"))
            {
                status = crowds(ex);
            }
            else if(path.equals("/secretCrowd") && method.equals("GET"))
            {
                status = secretCrowd(ex);
            }
            else if(path.equals("/getUploadUrl") && method.equals("GET"))
            {
                status = uploadUrl(ex);
            }
            else if(path.startsWith("/uploads/") && method.equals("PUT"))
            {
                status = keepUpload(ex, path.substring("/uploads/".length()));
            }
            else if(path.equals("/saveSubmission") && method.equals("POST"))
            {
                status = saveSubmission(ex);
            }
            else if(path.equals("/uploadLog2") && method.equals("PUT"))
            {
                status = keepLog(ex);
            }
            else if(path.equals("/banners/banner.php") && method.equals("GET"))
            {
                status = banner(ex);
            }
            else if(path.startsWith("/banners/") && method.equals("GET"))
            {
                status = sendFile(ex, new File(dataDir, "banners"), path.substring("/banners/".length()));
            }
            else if(path.startsWith("/media/") && method.equals("GET"))
            {
                status = sendFile(ex, new File(dataDir, "media"), path.substring("/media/".length()));
            }
            else if(path.equals("/v1/android-migration-message.json") && method.equals("GET"))
            {
                status = sendFile(ex, dataDir, "migration-message.json");
            }
            else if(path.equals("/v1/tagboard.html") && method.equals("GET"))
            {
                status = sendFile(ex, dataDir, "tagboard.html");
            }
            else if(path.startsWith("/jsonirupload/checkAppStatus") && method.equals("POST"))
            {
                status = checkAppStatus(ex);
            }
            else if(path.startsWith("/jsonirupload/checkReportOk") && method.equals("POST"))
            {
                status = checkReportOk(ex);
            }
            else if(path.startsWith("/irupload/") && method.equals("POST"))
            {
                status = keepReport(ex, path.substring("/irupload/".length()));
            }
            else
            {
                status = send(ex, 404, null, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("stubserver: " + method + " " + ex.getRequestURI() + " -> " + status);
    }

    // ---- crowds API ----

    private int crowds(HttpExchange ex) throws IOException
    {
        Map<String, Object> data = readJson("crowds.json");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("splashText", data.get("splashText"));
        reply.put("crowds", resolve(data.get("crowds"), baseUrl(ex)));
        return sendJson(ex, 200, reply);
    }

    private int secretCrowd(HttpExchange ex) throws IOException
    {
        String code = query(ex).get("secretCode");
        List<?> secretCrowds = (List<?>) readJson("crowds.json").get("secretCrowds");
        if(code != null && secretCrowds != null)
        {
            for(Object crowd : secretCrowds)
            {
                if(code.equals(((Map<?, ?>) crowd).get("secretCode")))
                {
                    return sendJson(ex, 200, resolve(crowd, baseUrl(ex)));
                }
            }
        }
        // An empty 404 tells the app that the code is no good.
        return send(ex, 404, null, null);
    }

    /**
     * Copies the data, turning day offsets into dates of today and "{base}" into this server's URL.
     */
    private static Object resolve(Object node, String base)
    {
        if(node instanceof Map)
        {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for(Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            {
                Object value = e.getValue();
                if(DATE_KEYS.contains(e.getKey()) && value instanceof Number)
                {
                    value = LocalDate.now().plusDays(((Number) value).longValue()).toString();
                }
                copy.put(String.valueOf(e.getKey()), resolve(value, base));
            }
            return copy;
        }
        if(node instanceof List)
        {
            List<Object> copy = new ArrayList<Object>();
            for(Object o : (List<?>) node)
            {
                copy.add(resolve(o, base));
            }
            return copy;
        }
        if(node instanceof String)
        {
            return ((String) node).replace("{base}", base);
        }
        return node;
    }

    // ---- clip uploads ----

    private int uploadUrl(HttpExchange ex) throws IOException
    {
        String name = UUID.randomUUID() + ".mp4";
        issuedUploads.add(name);
        String url = baseUrl(ex) + "uploads/" + name;
        return send(ex, 200, "text/plain; charset=utf-8", url.getBytes(StandardCharsets.UTF_8));
    }

    private int keepUpload(HttpExchange ex, String name) throws IOException
    {
        // Like a presigned URL, only a name that getUploadUrl handed out takes a PUT.
        if(!issuedUploads.contains(name))
        {
            return send(ex, 403, "text/plain", "unknown upload url".getBytes(StandardCharsets.UTF_8));
        }
        write(new File(receivedDir, "uploads/" + name), readBody(ex));
        return send(ex, 200, null, null);
    }

    private int saveSubmission(HttpExchange ex) throws IOException
    {
        readBody(ex);
        String fileName = ex.getRequestHeaders().getFirst("file_name");
        String challengeId = ex.getRequestHeaders().getFirst("challengeId");
        File upload = fileName == null || !issuedUploads.contains(fileName) ? null : new File(receivedDir, "uploads/" + fileName);
        String problem = null;
        if(upload == null || !upload.isFile())
        {
            problem = "no uploaded file named " + fileName;
        }
        else if(challengeId == null || !challengeIds().contains(challengeId.trim()))
        {
            problem = "unknown challenge " + challengeId;
        }
        else if(!String.valueOf(upload.length()).equals(ex.getRequestHeaders().getFirst("size")))
        {
            problem = "size does not match the uploaded file (" + upload.length() + " bytes)";
        }
        if(problem != null)
        {
            return sendJson(ex, 400, Collections.singletonMap("error", problem));
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        for(String header : SUBMISSION_HEADERS)
        {
            String value = ex.getRequestHeaders().getFirst(header);
            if(value != null)
            {
                record.put(header, value);
            }
        }
        record.put("file", upload.getAbsolutePath());
        record.put("receivedAt", System.currentTimeMillis());
        write(new File(receivedDir, "submissions/" + fileName + ".json"), Json.write(record).getBytes(StandardCharsets.UTF_8));
        return sendJson(ex, 200, Collections.singletonMap("success", Boolean.TRUE));
    }

    private Set<String> challengeIds() throws IOException
    {
        Set<String> ids = new HashSet<String>();
        Map<String, Object> data = readJson("crowds.json");
        for(String key : Arrays.asList("crowds", "secretCrowds"))
        {
            if(data.get(key) instanceof List)
            {
                for(Object crowd : (List<?>) data.get(key))
                {
                    Object challenges = ((Map<?, ?>) crowd).get("challenges");
                    if(challenges instanceof List)
                    {
                        for(Object challenge : (List<?>) challenges)
                        {
                            ids.add(String.valueOf(((Map<?, ?>) challenge).get("id")));
                        }
                    }
                }
            }
        }
        return ids;
    }

    private int keepLog(HttpExchange ex) throws IOException
    {
        String key = ex.getRequestHeaders().getFirst("key");
        if(key == null || key.trim().isEmpty())
        {
            return send(ex, 400, "text/plain", "missing key header".getBytes(StandardCharsets.UTF_8));
        }
        String name = safeName(key) + "-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".txt";
        write(new File(receivedDir, "logs/" + name), readBody(ex));
        return send(ex, 200, null, null);
    }

    // ---- banners ----

    /**
     * The first banner whose id is above last_banner_id; past the last one, the first again when
     * rotate is true, else an empty reply (no banner).
     */
    private int banner(HttpExchange ex) throws IOException
    {
        Map<String, String> params = query(ex);
        long lastId = 0;
        try
        {
            lastId = Long.parseLong(params.get("last_banner_id"));
        }
        catch(NumberFormatException ignored)
        {
        }
        List<?> banners = (List<?>) readJson("banners.json").get("banners");
        Object chosen = null;
        for(Object banner : banners)
        {
            long id = ((Number) ((Map<?, ?>) banner).get("banner_id")).longValue();
            if(id > lastId && (chosen == null || id < ((Number) ((Map<?, ?>) chosen).get("banner_id")).longValue()))
            {
                chosen = banner;
            }
        }
        if(chosen == null && "true".equals(params.get("rotate")) && !banners.isEmpty())
        {
            chosen = banners.get(0);
        }
        return sendJson(ex, 200, chosen == null ? new LinkedHashMap<String, Object>() : resolve(chosen, baseUrl(ex)));
    }

    // ---- issue reporter ----

    /**
     * Answers from app-status.json by package: mode and versionStatus, plus the download id and
     * version when the posted version is older than latestVersion. An unknown package gets {}.
     */
    private int checkAppStatus(HttpExchange ex) throws IOException
    {
        byte[] body = readBody(ex);
        write(new File(receivedDir, "status-checks/" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".json"), body);
        Map<?, ?> posted = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
        Map<?, ?> app = (Map<?, ?>) readJson("app-status.json").get(String.valueOf(posted.get("packageName")));
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if(app != null)
        {
            reply.put("mode", app.get("mode"));
            reply.put("versionStatus", app.get("versionStatus"));
            // The library writes numbers as quoted strings ("version":"206300").
            long version = 0;
            try
            {
                version = Long.parseLong(String.valueOf(posted.get("version")));
            }
            catch(NumberFormatException ignored)
            {
            }
            Object latest = app.get("latestVersion");
            if(latest instanceof Number && version < ((Number) latest).longValue())
            {
                reply.put("apkDownloadId", resolve(app.get("apkDownloadId"), baseUrl(ex)));
                reply.put("apkDownloadVersion", latest);
            }
        }
        return sendJson(ex, 200, reply);
    }

    /**
     * A report is wanted when its package is known and that package's mode is not None.
     */
    private int checkReportOk(HttpExchange ex) throws IOException
    {
        Map<?, ?> posted = (Map<?, ?>) Json.parse(new String(readBody(ex), StandardCharsets.UTF_8));
        Map<?, ?> app = (Map<?, ?>) readJson("app-status.json").get(String.valueOf(posted.get("packageName")));
        boolean ok = app != null && !"None".equals(app.get("mode"));
        return sendJson(ex, 200, Collections.singletonMap("success", ok));
    }

    private int keepReport(HttpExchange ex, String reportName) throws IOException
    {
        byte[] body = readBody(ex);
        if(body.length < 2 || body[0] != 'P' || body[1] != 'K')
        {
            return send(ex, 400, "text/plain", "not a zip".getBytes(StandardCharsets.UTF_8));
        }
        write(new File(receivedDir, "reports/" + safeName(reportName) + ".zip"), body);
        return send(ex, 200, null, null);
    }

    // ---- plumbing ----

    private String baseUrl(HttpExchange ex)
    {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(String name) throws IOException
    {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return (Map<String, Object>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
    }

    private int sendFile(HttpExchange ex, File dir, String name) throws IOException
    {
        File file = new File(dir, name);
        if(!name.equals(safeName(name)) || !file.isFile())
        {
            return send(ex, 404, null, null);
        }
        String type = "application/octet-stream";
        if(name.endsWith(".png"))
        {
            type = "image/png";
        }
        else if(name.endsWith(".mp4"))
        {
            type = "video/mp4";
        }
        else if(name.endsWith(".json"))
        {
            type = JSON;
        }
        else if(name.endsWith(".html"))
        {
            type = "text/html; charset=utf-8";
        }
        return send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static String safeName(String name)
    {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.startsWith(".") ? "_" + safe : safe;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException
    {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if(raw != null)
        {
            for(String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException
    {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException
    {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(bytes);
        }
        finally
        {
            out.close();
        }
    }

    private static int sendJson(HttpExchange ex, int status, Object value) throws IOException
    {
        return send(ex, status, JSON, Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
    {
        if(contentType != null)
        {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if(!empty)
        {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        ex.close();
        return status;
    }
}
