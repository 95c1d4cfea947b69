/*
 * Tests ResourceEventListener.Factory against a local HttpServer by capturing standard output and
 * parsing each NetStatusReporter log line as JSON. Before each test, monitoring is enabled in
 * ConfigCenter and stdout is redirected; after it, both are restored, so each test sees only its
 * own reports. The cases cover phase order for GET and POST, a call to a closed port, and the
 * cases where the user's listener is returned unwrapped. They also cover isolation from the user
 * listener's exceptions, one delegate per call under concurrency, and removal of a call's resource
 * id.
 */
package com.tordenix.rum.android.sdk.okhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.config.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResourceEventListenerTest {
    /**
     * Prefix that Logger.info writes for the reporter's tag; reports() keeps only lines that start
     * with it.
     */
    private static final String REPORT = "I/NetStatusReporter: ";
    private static HttpServer server;
    private static int port;

    /**
     * Per-test stdout buffer; the timing test resets it between its GET and POST rounds.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream savedOut;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads any request body so a POST is served like a GET; every path answers 200 with
            // body ok, which execute() checks.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void captureOutput() {
        savedOut = System.out;
        // Autoflush sends each Logger line to the buffer as it is printed.
        System.setOut(new PrintStream(out, true));
        ConfigCenter.setSdkConfig(new SdkConfig(true));
    }

    @AfterEach
    void restore() {
        System.setOut(savedOut);
        // Null is the unmonitored state, so a test that forgets to set a config gets no reports.
        ConfigCenter.setSdkConfig(null);
    }

    /**
     * A fresh client per call means only this factory's listener sees it; a null body gives a GET,
     * any other body a POST.
     */
    private static Call call(ResourceEventListener.Factory factory, int port, String path, RequestBody body) {
        OkHttpClient client = new OkHttpClient.Builder().eventListenerFactory(factory).build();
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + port + path);
        return client.newCall(body == null ? request.build() : request.post(body).build());
    }

    private static void execute(Call call) throws IOException {
        try (Response response = call.execute()) {
            assertEquals("ok", response.body().string());
        }
    }

    private List<JsonObject> reports() {
        List<JsonObject> reports = new ArrayList<>();
        // Each matching line holds one JSON object after the prefix; all other output, such as
        // warnings, is ignored.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith(REPORT)) {
                reports.add(JsonParser.parseString(line.substring(REPORT.length())).getAsJsonObject());
            }
        }
        return reports;
    }

    @Test
    void timesEachPhaseOfGetAndPostUnderTheCallsId() throws IOException {
        ResourceEventListener.Factory factory = new ResourceEventListener.Factory(true, null, null);
        // One factory serves both rounds, so each call must still get its own report and id.
        for (boolean post : new boolean[] {false, true}) {
            out.reset();
            Call call = call(factory, port, "/a", post ? RequestBody.create("x=1", MediaType.get("text/plain")) : null);
            execute(call);
            List<JsonObject> reports = reports();
            // Exactly one report per executed call.
            assertEquals(1, reports.size());
            JsonObject report = reports.get(0);
            assertEquals(ResourceEventListener.Factory.getResourceId(call), report.get("resourceId").getAsString());
            assertEquals("127.0.0.1", report.get("requestHost").getAsString());
            assertEquals(port, report.get("requestPort").getAsInt());
            assertEquals("OkHttp3", report.get("requestType").getAsString());
            assertEquals(0, report.get("redirectCount").getAsInt());
            // Plain http means no TLS phase, so sslStartTime stays -1.
            assertEquals(-1, report.get("sslStartTime").getAsLong());
            // Holds the latest checked timestamp; each later phase must be positive and not
            // earlier, e.g. tcpEndTime 105 after tcpStartTime 100 passes.
            long last = 0;
            for (String phase : new String[] {"firstCallStartTime", "dnsStartTime", "dnsEndTime", "tcpStartTime",
                    "tcpEndTime", "connectionAcquiredTime", "requestStartTime", "requestHeadersEndTime",
                    "requestBodyStartTime", "requestBodyEndTime", "responseStartTime", "responseHeadersEndTime",
                    "responseBodyStartTime", "responseEndTime", "connectionReleasedTime", "callEndTime"}) {
                long time = report.get(phase).getAsLong();
                // A GET sends no body, so both request body phases must be -1.
                if (phase.startsWith("requestBody") && !post) {
                    assertEquals(-1, time, phase);
                } else if (time != -1 || !phase.startsWith("dns")) {
                    assertTrue(time >= last && time > 0, phase);
                    last = time;
                }
            }
        }
    }

    @Test
    void reportsACallToAClosedPortWithoutResponsePhases() throws IOException {
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        Call call = call(new ResourceEventListener.Factory(true, null, null), deadPort, "/a", null);
        // The connect failure surfaces as an IOException, yet a report is still written.
        assertThrows(IOException.class, call::execute);
        List<JsonObject> reports = reports();
        assertEquals(1, reports.size());
        JsonObject report = reports.get(0);
        // The connect attempt was stamped, the response phases never fired, and callEndTime is
        // still set.
        assertTrue(report.get("tcpStartTime").getAsLong() > 0);
        assertEquals(-1, report.get("responseStartTime").getAsLong());
        assertEquals(-1, report.get("responseEndTime").getAsLong());
        assertTrue(report.get("callEndTime").getAsLong() > 0);
    }

    @Test
    void returnsTheUsersListenerWhenNotMonitored() throws IOException {
        EventListener user = new EventListener() {};
        // Three ways to be unmonitored: no config, a disabled config, and an enabled config with a
        // filtered path.
        Object[][] cases = {{null, "/a"}, {new SdkConfig(false), "/a"}, {new SdkConfig(true), "/skip"}};
        for (Object[] c : cases) {
            ConfigCenter.setSdkConfig((SdkConfig) c[0]);
            ResourceEventListener.Factory factory =
                    new ResourceEventListener.Factory(true, url -> url.endsWith("/skip"), call -> user);
            Call call = call(factory, port, (String) c[1], null);
            // The factory hands back the user's listener itself, not a wrapper, and assigns no
            // resource id.
            assertSame(user, factory.create(call));
            assertNull(ResourceEventListener.Factory.getResourceId(call));
            execute(call);
            assertTrue(reports().isEmpty());
        }
    }

    @Test
    void wrapsTheUsersListenerAndSurvivesItsException() throws IOException {
        List<String> seen = new ArrayList<>();
        EventListener.Factory userFactory = c -> new EventListener() {
            @Override
            public void callStart(Call call) {
                seen.add("callStart");
            }

            @Override
            public void responseHeadersEnd(Call call, Response response) {
                // Throws partway through the call to check that the wrapper isolates the user
                // listener.
                throw new IllegalStateException("boom");
            }

            @Override
            public void callEnd(Call call) {
                seen.add("callEnd");
            }
        };
        // With false as the first Factory argument, the report below is expected to lack
        // requestPort.
        execute(call(new ResourceEventListener.Factory(false, null, userFactory), port, "/a", null));
        // Events after the throw still reach the user listener.
        assertEquals(List.of("callStart", "callEnd"), seen);
        // The exception is logged as a warning with the event name instead of failing the call.
        assertTrue(out.toString().contains("W/ResourceEventListener: User EventListener threw exception in "
                + "responseHeadersEnd: java.lang.IllegalStateException: boom"));
        List<JsonObject> reports = reports();
        assertEquals(1, reports.size());
        // The wrapper's own timing for the throwing phase is still recorded.
        assertTrue(reports.get(0).get("responseHeadersEndTime").getAsLong() > 0);
        assertFalse(reports.get(0).has("requestPort"));
    }

    @Test
    void givesConcurrentCallsEachTheirOwnUsersListener() throws Exception {
        // The latches hold the first call's create inside the filter until the second call's
        // create has finished, forcing the two to interleave.
        CountDownLatch firstInFilter = new CountDownLatch(1);
        CountDownLatch secondCreated = new CountDownLatch(1);
        // One user listener per Call, so the test can tell which listener belongs to which call.
        Map<Call, EventListener> users = new ConcurrentHashMap<>();
        ResourceEventListener.Factory factory = new ResourceEventListener.Factory(true, url -> {
            if (url.endsWith("/first")) {
                firstInFilter.countDown();
                try {
                    secondCreated.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The filter never skips a url; it is used only as a point to pause the first call.
            return false;
        }, c -> users.computeIfAbsent(c, k -> new EventListener() {}));
        OkHttpClient client = new OkHttpClient();
        Call first = client.newCall(new Request.Builder().url("http://127.0.0.1/first").build());
        // The first create runs on its own thread so it can block in the filter while this thread
        // creates the second.
        FutureTask<EventListener> created = new FutureTask<>(() -> factory.create(first));
        new Thread(created).start();
        firstInFilter.await();
        Call second = client.newCall(new Request.Builder().url("http://127.0.0.1/second").build());
        factory.create(second);
        secondCreated.countDown();
        // The first wrapper's delegate must be the listener made for the first call, not the one
        // made in between for the second.
        assertSame(users.get(first), ((ResourceEventListener) created.get()).delegate);
    }

    @Test
    void removeResourceIdDropsTheCallsId() throws IOException {
        Call call = call(new ResourceEventListener.Factory(true, null, null), port, "/a", null);
        execute(call);
        assertNotNull(ResourceEventListener.Factory.getResourceId(call));
        // After removal, the id lookup for the call is expected to return null.
        ResourceEventListener.Factory.removeResourceId(call);
        assertNull(ResourceEventListener.Factory.getResourceId(call));
    }
}
