/*
 * Collects timing for each network call: the Factory makes one ResourceEventListener per call and
 * tags it with a random UUID kept in the static resourceIds map. When no config is present,
 * monitoring is off, or the URL filter matches, the Factory instead returns the wrapped user
 * listener as it is. Each callback passes to the base class first, then forwards to the wrapped
 * delegate through runSafely, then stamps one field with TimeUtil.now(). Fields start at -1, and
 * only callbacks that actually fire overwrite them. On callEnd or callFailed, reportMetrics copies
 * every field into a NetStatusBean and sends it to the shared NetStatusReporter under this
 * listener's resourceId.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.config.SdkConfig;
import com.tordenix.rum.android.sdk.util.TimeUtil;
import com.tordenix.rum.android.sdk.network.NetStatusReporter;
import com.tordenix.rum.android.sdk.network.UrlFilter;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 网络请求监听器，用于收集请求的各阶段耗时，包括：
 * <ul>
 *   <li>DNS解析时间 (dnsStart, dnsEnd)</li>
 *   <li>TCP连接时间 (connectStart, connectEnd)</li>
 *   <li>安全连接时间 (secureConnectStart, secureConnectEnd)</li>
 *   <li>请求/响应头发送时间 (requestHeadersStart, requestHeadersEnd)</li>
 *   <li>请求体发送时间 (requestBodyStart, requestBodyEnd)</li>
 *   <li>响应体接收时间 (responseBodyStart, responseBodyEnd)</li>
 *   <li>连接相关事件 (connectionAcquired, connectionReleased)</li>
 * </ul>
 *
 * <p>使用方式：通过 {@link Factory} 创建与每个 {@link Call} 相关联的 {@link ResourceEventListener} 实例。
 *
 */
public class ResourceEventListener extends EventListener {
    
    /**
     * 创建 {@link ResourceEventListener} 实例的工厂类，按每个 {@link Call} 生成监听器。
     * 实现 {@link EventListener.Factory} 接口。
     */
    public static class Factory implements EventListener.Factory {
        // 静态容器用于存储 Call -> resourceId 映射
        public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();

        /**
         * Optional factory whose listeners get wrapped; when null, every monitored call gets the
         * NoOpEventListener built in the constructor as its delegate.
         */
        public final EventListener.Factory userFactory;
        /**
         * Default delegate for calls made when userFactory is null; create keeps the user's
         * listener for a call in a local, so concurrent calls never share it.
         */
        public EventListener currentListener;

        public final boolean recordPort;  // 是否记录端口号
        public final UrlFilter urlFilter; // URL过滤器

        /**
         * Returns null for a call whose id was never stored or has been dropped, such as a call
         * that create filtered out.
         */
        public static String getResourceId(Call call) {
            return resourceIds.get(call);
        }
        /**
         * create drops the entry only on the unmonitored path, so for a monitored call the id
         * stays in the map until this is called.
         */
        public static void removeResourceId(Call call) {
            resourceIds.remove(call);
        }
        /**
         * 用户自定义工厂构造函数，可包装已有的 {@link EventListener.Factory}。
         *
         * @param userFactory 用户装饰的 {@link EventListener.Factory}
         */
        public Factory(boolean recordPort, UrlFilter urlFilter, EventListener.Factory userFactory) {
            // Default delegate, so listeners built when userFactory is null still forward to a
            // non-null object and runSafely does not skip them.
            this.currentListener = new NoOpEventListener();
            this.recordPort = recordPort;
            this.urlFilter = urlFilter;
            this.userFactory = userFactory;
        }

        /**
         * The id is generated and stored before the monitoring check, so the map holds it briefly
         * even for calls that end up unmonitored.
         */
        @NotNull
        @Override
        public EventListener create(@NotNull Call call) {
            // The same string is logged and tested against urlFilter below.
            String url = call.request().url().toString();

            // 生成资源ID
            String resourceId = UUID.randomUUID().toString();
            resourceIds.put(call, resourceId);
            Logger.info(getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);

            // Runs before the config check, so the user's listener is created whether or not this
            // call is timed.
            EventListener currentListener = this.currentListener;
            if (this.userFactory != null) {
                currentListener = userFactory.create(call);
            }
            
            // 检查是否启用监控功能
            SdkConfig config = ConfigCenter.getSdkConfig();
            // Timing is skipped in three cases: no config, config disabled, or a matching filter;
            // for example, an enabled config with a matching filter still returns the user's
            // listener without timing.
            if (config == null || !config.isEnabled() || 
                    (urlFilter != null && urlFilter.matches(url))) {
                // Removed so getResourceId returns null for calls that are not timed.
                resourceIds.remove(call);
                return currentListener;
            }
            
            Logger.info(getTag(), "Creating new ResourceEventListener for " + url);
            // The id stored in resourceIds is the same one reportMetrics later sends, so other
            // code can find the report key from the call.
            return new ResourceEventListener(resourceId, recordPort, currentListener);
        }

        /**
         * 空实现监听器，用于避免 {@code null} 检查
         */
        public static class NoOpEventListener extends EventListener {}
    }
    
    // 监控相关标记
    public final String resourceId;
    /**
     * Fixed at construction; when false, requestPort stays null in every report.
     */
    public final boolean recordPort;
    /**
     * Non-final static, shared by every instance and by the Factory's logging through getTag.
     */
    public static String TAG = "ResourceEventListener";
    
    // 用户代理监听器（装饰模式）
    public final EventListener delegate;
    
    // 事件时间戳
    public String requestHost = null;
    /**
     * Every timestamp below starts at -1, meaning its callback had not fired when the report was
     * built. fetchStartTime is overwritten on each callStart, so it holds the latest start.
     */
    public long fetchStartTime = -1;
    /**
     * Set at requestHeadersStart, not at call start.
     */
    public long requestStartTime = -1;
    /**
     * Set at responseHeadersStart, while responseEndTime is set at responseBodyEnd.
     */
    public long responseStartTime = -1;
    public long responseEndTime = -1;
    public long dnsEndTime = -1;
    public long dnsStartTime = -1;
    public long sslEndTime = -1;
    public long sslStartTime = -1;
    public long tcpStartTime = -1;
    public long tcpEndTime = -1;
    public long connectionAcquiredTime = -1;
    /**
     * Boxed so that a port that was not recorded shows as null rather than as a number.
     */
    public Integer requestPort;
    /**
     * Counts the callStart events after the first one on this listener.
     */
    public int redirectCount = 0;

    /**
     * Set only on the first callStart; the check there relies on the initial -1 staying
     * non-positive until then.
     */
    public long firstCallStartTime = -1;
    public long requestHeadersEndTime = -1;
    public long requestBodyStartTime = -1;
    public long requestBodyEndTime = -1;
    public long responseHeadersEndTime = -1;
    public long responseBodyStartTime = -1;
    public long callEndTime = -1;
    public long connectionReleasedTime = -1;



    /**
     * 构造 {@link ResourceEventListener}。
     *
     * @param resourceId 资源 ID
     * @param delegate 用户装饰的监听器（可为空）
     */
    public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
        // The Boolean parameter is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        Logger.debug(TAG, "Factory create:"  + resourceId);
        this.recordPort = recordPort;
        this.resourceId = resourceId;
        // May be null; runSafely then skips forwarding, while timing still works.
        this.delegate = delegate;
    }


    /**
     * The delegate sees callEnd before the end time is stamped and the report is sent;
     * reportMetrics reads whatever fields were set by then.
     */
    @Override
    public void callEnd(@NotNull Call call) {
        super.callEnd(call);
        runSafely(() -> delegateCallEnd(call), "callEnd");
        callEndTime = TimeUtil.now();
        reportMetrics();
    }

    /**
     * A failure reports the same way as success. For example, if only dnsStart fired before the
     * failure, dnsStartTime holds a value while dnsEndTime and every later phase stay -1.
     */
    @Override
    public void callFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.callFailed(call, ioe);
        runSafely(() -> delegateCallFailed(call, ioe), "callFailed");
        callEndTime = TimeUtil.now();
        reportMetrics();
    }

    @Override
    public void callStart(@NotNull Call call) {
        super.callStart(call);
        runSafely(() -> delegateCallStart(call), "callStart");
        // Read on every callStart, so after several starts the last value is kept.
        requestHost = call.request().url().host();
        // Trace: the first callStart sees -1 and sets firstCallStartTime. A second and a third
        // callStart take the else branch, leaving redirectCount at 2 and fetchStartTime at the
        // third start time.
        if (firstCallStartTime <= 0) {
            firstCallStartTime = TimeUtil.now();
        } else {
            redirectCount++;
        }
        fetchStartTime = TimeUtil.now();
    }

    @Override
    public void canceled(@NotNull Call call) {
        super.canceled(call);
        runSafely(() -> delegateCanceled(call), "canceled");
    }

    /**
     * Only connectEnd stamps tcpEndTime; connectFailed leaves it at its earlier value.
     */
    @Override
    public void connectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        runSafely(() -> delegateConnectEnd(call, inetSocketAddress, proxy, protocol), "connectEnd");
        tcpEndTime = TimeUtil.now();
    }

    /**
     * Forwards only; no timing field records a failed connect.
     */
    @Override
    public void connectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        runSafely(() -> delegateConnectFailed(call, inetSocketAddress, proxy, protocol, ioe), "connectFailed");
    }

    /**
     * If connectStart fires more than once, tcpStartTime keeps the time of the last one.
     */
    @Override
    public void connectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        runSafely(() -> delegateConnectStart(call, inetSocketAddress, proxy), "connectStart");
        tcpStartTime = TimeUtil.now();
        // The port is read from the call, not from inetSocketAddress, and is stored only when
        // recordPort is set.
        if (recordPort) {
            requestPort = call.request().url().port();
        }
    }

    /**
     * Stamped whether or not connectStart fired, so it can hold a value while tcpStartTime and
     * tcpEndTime are still -1.
     */
    @Override
    public void connectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        super.connectionAcquired(call, connection);
        runSafely(() -> delegateConnectionAcquired(call, connection), "connectionAcquired");
        connectionAcquiredTime = TimeUtil.now();
    }

    /**
     * Only stamps the time; the report waits for callEnd or callFailed.
     */
    @Override
    public void connectionReleased(@NotNull Call call, @NotNull Connection connection) {
        super.connectionReleased(call, connection);
        runSafely(() -> delegateConnectionReleased(call, connection), "connectionReleased");
        connectionReleasedTime = TimeUtil.now();
    }

    /**
     * The DNS span is dnsEndTime minus dnsStartTime once both are set; if only one fired, the
     * other stays -1.
     */
    @Override
    public void dnsEnd(@NotNull Call call, @NotNull String domain, @NotNull List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domain, inetAddressList);
        runSafely(() -> delegateDnsEnd(call, domain, inetAddressList), "dnsEnd");
        dnsEndTime = TimeUtil.now();
    }

    @Override
    public void dnsStart(@NotNull Call call, @NotNull String domain) {
        super.dnsStart(call, domain);
        runSafely(() -> delegateDnsStart(call, domain), "dnsStart");
        dnsStartTime = TimeUtil.now();
    }

    /**
     * The proxy-selection callbacks only forward; no field times them.
     */
    @Override
    public void proxySelectEnd(@NotNull Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        super.proxySelectEnd(call, url, proxies);
        runSafely(() -> delegateProxySelectEnd(call, url, proxies), "proxySelectEnd");
    }

    @Override
    public void proxySelectStart(@NotNull Call call, @NotNull HttpUrl url) {
        super.proxySelectStart(call, url);
        runSafely(() -> delegateProxySelectStart(call, url), "proxySelectStart");
    }

    /**
     * byteCount is passed to the delegate but not stored; only the time is kept.
     */
    @Override
    public void requestBodyEnd(@NotNull Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        runSafely(() -> delegateRequestBodyEnd(call, byteCount), "requestBodyEnd");
        requestBodyEndTime = TimeUtil.now();
    }

    @Override
    public void requestBodyStart(@NotNull Call call) {
        super.requestBodyStart(call);
        runSafely(() -> delegateRequestBodyStart(call), "requestBodyStart");
        requestBodyStartTime = TimeUtil.now();
    }

    /**
     * Forwards only; the failure shows up in the report when callFailed arrives.
     */
    @Override
    public void requestFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.requestFailed(call, ioe);
        runSafely(() -> delegateRequestFailed(call, ioe), "requestFailed");
    }

    @Override
    public void requestHeadersEnd(@NotNull Call call, @NotNull Request request) {
        super.requestHeadersEnd(call, request);
        runSafely(() -> delegateRequestHeadersEnd(call, request), "requestHeadersEnd");
        requestHeadersEndTime = TimeUtil.now();
    }

    /**
     * Marks the request start used in the report as requestStartTime.
     */
    @Override
    public void requestHeadersStart(@NotNull Call call) {
        super.requestHeadersStart(call);
        runSafely(() -> delegateRequestHeadersStart(call), "requestHeadersStart");
        requestStartTime = TimeUtil.now();
    }

    /**
     * byteCount is forwarded, not stored; responseEndTime is the last response phase this listener
     * records.
     */
    @Override
    public void responseBodyEnd(@NotNull Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        runSafely(() -> delegateResponseBodyEnd(call, byteCount), "responseBodyEnd");
        responseEndTime = TimeUtil.now();
    }

    @Override
    public void responseBodyStart(@NotNull Call call) {
        super.responseBodyStart(call);
        runSafely(() -> delegateResponseBodyStart(call), "responseBodyStart");
        responseBodyStartTime = TimeUtil.now();
    }

    @Override
    public void responseFailed(@NotNull Call call, @NotNull IOException ioe) {
        super.responseFailed(call, ioe);
        runSafely(() -> delegateResponseFailed(call, ioe), "responseFailed");
    }

    /**
     * The response object goes to the delegate only; nothing from it is kept in the bean.
     */
    @Override
    public void responseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        super.responseHeadersEnd(call, response);
        runSafely(() -> delegateResponseHeadersEnd(call, response), "responseHeadersEnd");
        responseHeadersEndTime = TimeUtil.now();
    }

    @Override
    public void responseHeadersStart(@NotNull Call call) {
        super.responseHeadersStart(call);
        runSafely(() -> delegateResponseHeadersStart(call), "responseHeadersStart");
        responseStartTime = TimeUtil.now();
    }

    /**
     * The handshake object is forwarded only; sslEndTime minus sslStartTime gives the
     * secure-connect span once both are set.
     */
    @Override
    public void secureConnectEnd(@NotNull Call call, @NotNull Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        runSafely(() -> delegateSecureConnectEnd(call, handshake), "secureConnectEnd");
        sslEndTime = TimeUtil.now();
    }

    @Override
    public void secureConnectStart(@NotNull Call call) {
        super.secureConnectStart(call);
        runSafely(() -> delegateSecureConnectStart(call), "secureConnectStart");
        sslStartTime = TimeUtil.now();
    }

    // ==================== 委托方法 ====================

    private void delegateCallEnd(@NotNull Call call) {
        // Each delegate helper dereferences delegate without a null check; they rely on runSafely
        // having checked it first.
        delegate.callEnd(call);
    }

    private void delegateCallFailed(@NotNull Call call, @NotNull IOException ioe) {
        delegate.callFailed(call, ioe);
    }

    private void delegateCallStart(@NotNull Call call) {
        delegate.callStart(call);
    }

    private void delegateCanceled(@NotNull Call call) {
        delegate.canceled(call);
    }

    private void delegateConnectEnd(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol) {
        delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    }

    private void delegateConnectFailed(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy, @Nullable Protocol protocol, @NotNull IOException ioe) {
        delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    }

    private void delegateConnectStart(@NotNull Call call, @NotNull InetSocketAddress inetSocketAddress, @NotNull Proxy proxy) {
        delegate.connectStart(call, inetSocketAddress, proxy);
    }

    private void delegateConnectionAcquired(@NotNull Call call, @NotNull Connection connection) {
        delegate.connectionAcquired(call, connection);
    }

    private void delegateConnectionReleased(@NotNull Call call, @NotNull Connection connection) {
        delegate.connectionReleased(call, connection);
    }

    private void delegateDnsEnd(@NotNull Call call, @NotNull String domain, @NotNull List<InetAddress> inetAddressList) {
        delegate.dnsEnd(call, domain, inetAddressList);
    }

    private void delegateDnsStart(@NotNull Call call, @NotNull String domain) {
        delegate.dnsStart(call, domain);
    }

    private void delegateProxySelectEnd(@NotNull Call call, @NotNull HttpUrl url, @NotNull List<Proxy> proxies) {
        delegate.proxySelectEnd(call, url, proxies);
    }

    private void delegateProxySelectStart(@NotNull Call call, @NotNull HttpUrl url) {
        delegate.proxySelectStart(call, url);
    }

    private void delegateRequestBodyEnd(@NotNull Call call, long byteCount) {
        delegate.requestBodyEnd(call, byteCount);
    }

    private void delegateRequestBodyStart(@NotNull Call call) {
        delegate.requestBodyStart(call);
    }

    private void delegateRequestFailed(@NotNull Call call, @NotNull IOException ioe) {
        delegate.requestFailed(call, ioe);
    }

    private void delegateRequestHeadersEnd(@NotNull Call call, @NotNull Request request) {
        delegate.requestHeadersEnd(call, request);
    }

    private void delegateRequestHeadersStart(@NotNull Call call) {
        delegate.requestHeadersStart(call);
    }

    private void delegateResponseBodyEnd(@NotNull Call call, long byteCount) {
        delegate.responseBodyEnd(call, byteCount);
    }

    private void delegateResponseBodyStart(@NotNull Call call) {
        delegate.responseBodyStart(call);
    }

    private void delegateResponseFailed(@NotNull Call call, @NotNull IOException ioe) {
        delegate.responseFailed(call, ioe);
    }

    private void delegateResponseHeadersEnd(@NotNull Call call, @NotNull Response response) {
        delegate.responseHeadersEnd(call, response);
    }

    private void delegateResponseHeadersStart(@NotNull Call call) {
        delegate.responseHeadersStart(call);
    }

    private void delegateSecureConnectEnd(@NotNull Call call, @NotNull Handshake handshake) {
        delegate.secureConnectEnd(call, handshake);
    }

    private void delegateSecureConnectStart(@NotNull Call call) {
        delegate.secureConnectStart(call);
    }
    
    /**
     * 安全执行监听器方法，捕获并记录异常
     */
    public final void runSafely(Runnable r, String methodName) {
        // With a null delegate, the callback runs no user code at all.
        if (delegate != null) {
            try {
                // Any Throwable from the delegate is caught and logged with the callback name, so
                // the caller's own timestamp and report steps after runSafely still run.
                r.run();
            } catch (Throwable t) {
                Logger.warn(TAG, "User EventListener threw exception in %s: %s", methodName, t.toString());
            }
        }
    }

    /**
     * Called from both callEnd and callFailed; each call builds a fresh bean from the field values
     * at that moment.
     */
    public final void reportMetrics() {
        NetStatusBean netStatusBean = new NetStatusBean();
        netStatusBean.requestHost = requestHost;
        netStatusBean.fetchStartTime = fetchStartTime;
        netStatusBean.responseStartTime = responseStartTime;
        netStatusBean.responseEndTime = responseEndTime;
        netStatusBean.dnsEndTime = dnsEndTime;
        netStatusBean.dnsStartTime = dnsStartTime;
        netStatusBean.sslEndTime = sslEndTime;
        netStatusBean.sslStartTime = sslStartTime;
        netStatusBean.tcpStartTime = tcpStartTime;
        netStatusBean.tcpEndTime = tcpEndTime;
        netStatusBean.connectionAcquiredTime = connectionAcquiredTime;
        netStatusBean.requestStartTime =requestStartTime;
        netStatusBean.requestPort = requestPort;
        netStatusBean.redirectCount = redirectCount;
        netStatusBean.firstCallStartTime = firstCallStartTime;
        netStatusBean.requestHeadersEndTime = requestHeadersEndTime;
        netStatusBean.requestBodyStartTime = requestBodyStartTime;
        netStatusBean.requestBodyEndTime = requestBodyEndTime;
        netStatusBean.responseHeadersEndTime = responseHeadersEndTime;
        netStatusBean.responseBodyStartTime = responseBodyStartTime;
        netStatusBean.callEndTime = callEndTime;
        netStatusBean.connectionReleasedTime = connectionReleasedTime;

        // Fixed type label attached to every report from this listener.
        netStatusBean.setRequestType("OkHttp3");

        // 上报到网络监控上报器
        NetStatusReporter reporter = NetStatusReporter.Holder.INSTANCE;
        // report and then remove are called with the same resourceId, one right after the other.
        reporter.report(resourceId, netStatusBean);
        reporter.remove(resourceId);
    }

    /**
     * Returns the current value of the non-final static TAG, which Factory uses for its log lines.
     */
    public static String getTag() {
        return TAG;
    }
}
