/*
 * Stand-in for OkHttp's obfuscated EventListener name. A real okhttp3.EventListener whose okhttp3
 * callbacks wrap their arguments and call the up-typed ones below, which are empty: the base of a
 * listener. c_2 stands in for EventListener.Factory, so OkHttp can take it as it is.
 */
package up;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class r_2 extends EventListener {

    /** Stand-in for EventListener.Factory: makes one listener per call. */
    public interface c_2 extends EventListener.Factory {
        r_2 create(e_2 call);

        @Override
        default EventListener create(Call call) {
            return create(new e_2(call));
        }
    }

    public void callStart(e_2 call) {}
    public void proxySelectStart(e_2 call, x_2 url) {}
    public void proxySelectEnd(e_2 call, x_2 url, List<Proxy> proxies) {}
    public void dnsStart(e_2 call, String domain) {}
    public void dnsEnd(e_2 call, String domain, List<InetAddress> inetAddressList) {}
    public void connectStart(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {}
    public void secureConnectStart(e_2 call) {}
    public void secureConnectEnd(e_2 call, t_2 handshake) {}
    public void connectEnd(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, e0_2 protocol) {}
    public void connectFailed(e_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, e0_2 protocol, IOException ioe) {}
    public void connectionAcquired(e_2 call, j_2 connection) {}
    public void connectionReleased(e_2 call, j_2 connection) {}
    public void requestHeadersStart(e_2 call) {}
    public void requestHeadersEnd(e_2 call, f0_2 request) {}
    public void requestBodyStart(e_2 call) {}
    public void requestBodyEnd(e_2 call, long byteCount) {}
    public void requestFailed(e_2 call, IOException ioe) {}
    public void responseHeadersStart(e_2 call) {}
    public void responseHeadersEnd(e_2 call, h0_2 response) {}
    public void responseBodyStart(e_2 call) {}
    public void responseBodyEnd(e_2 call, long byteCount) {}
    public void responseFailed(e_2 call, IOException ioe) {}
    public void callEnd(e_2 call) {}
    public void callFailed(e_2 call, IOException ioe) {}
    public void canceled(e_2 call) {}

    @Override public void callStart(Call call) { callStart(new e_2(call)); }
    @Override public void proxySelectStart(Call call, HttpUrl url) { proxySelectStart(new e_2(call), new x_2(url)); }
    @Override public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) { proxySelectEnd(new e_2(call), new x_2(url), proxies); }
    @Override public void dnsStart(Call call, String domain) { dnsStart(new e_2(call), domain); }
    @Override public void dnsEnd(Call call, String domain, List<InetAddress> list) { dnsEnd(new e_2(call), domain, list); }
    @Override public void connectStart(Call call, InetSocketAddress address, Proxy proxy) { connectStart(new e_2(call), address, proxy); }
    @Override public void secureConnectStart(Call call) { secureConnectStart(new e_2(call)); }
    @Override public void secureConnectEnd(Call call, Handshake handshake) { secureConnectEnd(new e_2(call), handshake == null ? null : new t_2(handshake)); }
    @Override public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) { connectEnd(new e_2(call), address, proxy, protocol == null ? null : new e0_2(protocol)); }
    @Override public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) { connectFailed(new e_2(call), address, proxy, protocol == null ? null : new e0_2(protocol), ioe); }
    @Override public void connectionAcquired(Call call, Connection connection) { connectionAcquired(new e_2(call), new j_2(connection)); }
    @Override public void connectionReleased(Call call, Connection connection) { connectionReleased(new e_2(call), new j_2(connection)); }
    @Override public void requestHeadersStart(Call call) { requestHeadersStart(new e_2(call)); }
    @Override public void requestHeadersEnd(Call call, Request request) { requestHeadersEnd(new e_2(call), new f0_2(request)); }
    @Override public void requestBodyStart(Call call) { requestBodyStart(new e_2(call)); }
    @Override public void requestBodyEnd(Call call, long byteCount) { requestBodyEnd(new e_2(call), byteCount); }
    @Override public void requestFailed(Call call, IOException ioe) { requestFailed(new e_2(call), ioe); }
    @Override public void responseHeadersStart(Call call) { responseHeadersStart(new e_2(call)); }
    @Override public void responseHeadersEnd(Call call, Response response) { responseHeadersEnd(new e_2(call), new h0_2(response)); }
    @Override public void responseBodyStart(Call call) { responseBodyStart(new e_2(call)); }
    @Override public void responseBodyEnd(Call call, long byteCount) { responseBodyEnd(new e_2(call), byteCount); }
    @Override public void responseFailed(Call call, IOException ioe) { responseFailed(new e_2(call), ioe); }
    @Override public void callEnd(Call call) { callEnd(new e_2(call)); }
    @Override public void callFailed(Call call, IOException ioe) { callFailed(new e_2(call), ioe); }
    @Override public void canceled(Call call) { canceled(new e_2(call)); }
}
