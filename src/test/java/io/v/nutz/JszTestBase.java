/*
 * Starts, once per JVM, a Node server from the stubs directory on port 18900 and then the program
 * itself, and gives tests helpers to call the program over HTTP, read downloaded workbooks, run
 * SQL through the program's Dao and query the cloud database API served by the Node server.
 * startProgram must have finished before any helper runs, since the helpers use the static ioc and
 * dao and need both servers listening. Each test instance owns an HttpClient with its own
 * CookieManager, so a login session lasts only for that instance.
 */
package io.v.nutz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.BeforeClass;
import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.Ioc;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the WeChat cloud and SMS stand-in of stubs/ and the program itself (profile "test": port 18080,
 * database jsz_test), once for all tests; each test class talks to it over HTTP with its own cookies.
 */
public abstract class JszTestBase {
    /**
     * Base URL of the program; helpers prepend it to paths that start with /.
     */
    protected static final String APP = "http://127.0.0.1:18080";
    protected static final String STUB = "http://127.0.0.1:18900";
    /**
     * Set by startProgram and shared by every subclass; null means nothing has been started yet.
     */
    protected static Ioc ioc;
    protected static Dao dao;
    /**
     * Per-instance client whose CookieManager keeps the session cookie that login receives.
     */
    protected final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static synchronized void startProgram() throws Exception {
        if (ioc != null)
            return;
        // Runs node server.js in stubs with the JVM's console; the PORT variable tells it where to
        // listen.
        ProcessBuilder stub = new ProcessBuilder("node", "server.js").directory(new File("stubs")).inheritIO();
        stub.environment().put("PORT", "18900");
        Process process = stub.start();
        // The shutdown hook ends the Node process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls the SMS messages endpoint until it accepts a connection, 100 ms apart, rethrowing
        // the ConnectException after the 102nd failure (i > 100), about 10 s.
        for (int i = 0; ; i++) {
            try {
                HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(STUB + "/sms/messages")).build(), HttpResponse.BodyHandlers.discarding());
                break;
            } catch (ConnectException e) {
                if (i > 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("nutz.profiles.active", "test");
        NbApp app = new NbApp(MainLauncher.class);
        // execute() returning false means startup failed, so tests stop here instead of running
        // against no server.
        if (!app.execute())
            throw new IllegalStateException("the program did not start");
        // Keeps the program's IoC container and Dao for seeding with SQL and for direct database
        // checks.
        ioc = app.getAppContext().getIoc();
        dao = ioc.get(Dao.class);
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(APP + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> post(String path, Map<String, ?> form) throws Exception {
        // Builds an x-www-form-urlencoded body: values are UTF-8 percent-encoded while keys go as
        // they are; a null value becomes the text null through String.valueOf.
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return http.send(HttpRequest.newBuilder(URI.create(APP + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET answering a JSON object */
    protected NutMap json(String path) throws Exception {
        return Json.fromJson(NutMap.class, get(path).body());
    }

    /** POST of a form answering a JSON object */
    protected NutMap json(String path, Map<String, ?> form) throws Exception {
        return Json.fromJson(NutMap.class, post(path, form).body());
    }

    /** runs plain SQL statements: the rows a test stands on */
    protected static void sql(String... statements) {
        // Statements run one by one in the given order, so later inserts can rely on earlier
        // deletes.
        for (String statement : statements)
            dao.execute(Sqls.create(statement));
    }

    /** a multipart POST, as the screens send a form with a file */
    protected NutMap upload(String path, Map<String, String> fields, String fileName, byte[] file) throws Exception {
        // Boundary made unique per call from the nanosecond clock; the part contents must not
        // contain it.
        String boundary = "----jsz" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each text field becomes its own part with the value written raw in UTF-8.
        for (Map.Entry<String, String> field : fields.entrySet())
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        // The file part is always named file and typed image/png; with file null no part is
        // written, as for an activity without a picture.
        if (file != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The boundary followed by -- closes the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return Json.fromJson(NutMap.class, http.send(HttpRequest.newBuilder(URI.create(APP + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** the rows of a downloaded workbook, cells joined by | */
    protected List<String> rows(String path) throws Exception {
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(APP + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The whole body is read as bytes and WorkbookFactory detects the format; only the first
        // sheet is read.
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(response.body())).getSheetAt(0);
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder line = new StringBuilder();
            // Each cell's text is followed by |, so a row with cells a and b becomes a|b|.
            row.forEach(cell -> line.append(cell.toString()).append('|'));
            rows.add(line.toString());
        }
        return rows;
    }

    /** a database call on the cloud stand-in, as the mini program would make it */
    protected static NutMap cloud(String api, String query) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // Every call fetches a fresh access token with the fixed app credentials, then posts the
        // query text with the env name to /tcb/ plus the api name.
        String token = Json.fromJson(NutMap.class, client.send(HttpRequest.newBuilder(URI.create(STUB + "/cgi-bin/token?grant_type=client_credential&appid=jsz-appid&secret=jsz-secret")).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getString("access_token");
        String body = Json.toJson(NutMap.NEW().setv("env", "jsz-env").setv("query", query));
        return Json.fromJson(NutMap.class, client.send(HttpRequest.newBuilder(URI.create(STUB + "/tcb/" + api + "?access_token=" + token))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Posts the login form; the session cookie lands in this instance's cookie jar and the
     * response is returned unchecked.
     */
    protected HttpResponse<String> login(String username, String password) throws Exception {
        return post("/platform/doLogin", Map.of("username", username, "password", password));
    }
}
