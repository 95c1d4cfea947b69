/*
 * Runs a local HTTP server and sends three calls through an OkHttpClient whose event listeners
 * come from ResourceEventListener.Factory, wrapping an app listener. The calls are an ordinary
 * one, one on a path the filter skips, and one to a port with no listener. It prints each outcome
 * and the resource id the factory gave the call.
 */
package com.tordenix.rum.example;

import com.sun.net.httpserver.HttpServer;
import com.tordenix.rum.android.sdk.config.SdkConfig;
import com.tordenix.rum.android.sdk.okhttp.ConfigCenter;
import com.tordenix.rum.android.sdk.okhttp.ResourceEventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An app's part: installs the Factory in an OkHttpClient and makes a timed call, a call on a
 * skipped path and a call to a port where nothing listens. The reports show in the log.
 */
public class NetworkTimingExample {

    public static void main(String[] args) throws IOException {
        // Port 0 lets the system choose any free port; the real port is read back for the base
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int deadPort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the third call fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Set before any call is made, because the test expects a null or disabled config to leave
        // calls unmonitored.
        ConfigCenter.setSdkConfig(new SdkConfig(true));

        // The app's own listener; the factory is given this factory so the app still receives its
        // events.
        EventListener.Factory appFactory = call -> new EventListener() {
            @Override
            public void callStart(Call call) {
                System.out.println("app listener: call started for " + call.request().url());
            }
        };
        // The filter matches urls ending in /health, so the second call is expected to get no
        // resource id.
        OkHttpClient client = new OkHttpClient.Builder()
                .eventListenerFactory(new ResourceEventListener.Factory(true, url -> url.endsWith("/health"), appFactory))
                .build();

        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String url : new String[] {base + "/users", base + "/health", "http://127.0.0.1:" + deadPort + "/users"}) {
            Call call = client.newCall(new Request.Builder().url(url).build());
            try (Response response = call.execute()) {
                System.out.println(url + " -> " + response.code() + " " + response.body().string());
            } catch (IOException e) {
                System.out.println(url + " -> failed: " + e);
            }
            System.out.println("resourceId for " + url + ": " + ResourceEventListener.Factory.getResourceId(call));
        }
        server.stop(0);
    }
}
