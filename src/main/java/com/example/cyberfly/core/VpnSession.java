/*
 * Runs one VPN session on its own thread. run loops over connect attempts, and each attempt builds
 * a fresh AndroidOC client, authenticates, opens the tunnel, configures and establishes the
 * Android TUN interface, then blocks in mainloop until the tunnel drops. handleFailure maps
 * failures to result codes, and run turns these into a backoff reconnect or a final report. cancel
 * may be called from another thread and uses connectLock and retryLock to wake a blocked attempt
 * or wait.
 */
package com.example.cyberfly.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.example.cyberfly.service.OpenConnectVpnService;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import util.RouteCompat;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * 一次 VPN 会话的运行体：解析地址 → 认证 → 建立隧道 → 协商 → 持有 TUN 并接管数据包。
 */
public final class VpnSession implements Runnable {

    private static final String TAG = "CyberFly";
    private static final int PROG_INFO = 1;
    private static final int PROG_DEBUG = 2;
    /**
     * Reconnect timeout and interval, in seconds, handed to mainloop on each pass.
     */
    private static final int RECONNECT_TIMEOUT = 300;
    private static final int RECONNECT_INTERVAL = 10;
    /**
     * Allows up to five reconnect attempts after each tunnel drop; when the fifth consecutive
     * attempt fails, the session ends with ERROR.
     */
    private static final int RETRY_MAX_ATTEMPTS = 5;

    /** 会话已取消。 */
    private static final int RESULT_SHUTDOWN = 1;
    /** 不可重试的失败，状态已上报。 */
    private static final int RESULT_FATAL = 2;
    /** 重连模式下可重试的失败，原因记录在 lastError。 */
    private static final int RESULT_RETRY = 3;
    /** 隧道建立后主循环退出。 */
    private static final int RESULT_EXIT = 4;

    public final long sessionId;
    public final LoginRequest config;
    public final OpenConnectVpnService service;
    public final int logLevel;

    /**
     * connectLock guards publishing and destroying openConnect against cancel; retryLock is only
     * the monitor for the backoff wait.
     */
    public final Object connectLock = new Object();
    public final Object retryLock = new Object();

    /**
     * cancelled is written by cancel from another thread and polled between blocking steps;
     * running is true only while mainloop drives the tunnel.
     */
    public volatile boolean cancelled;
    public volatile boolean running;
    @Nullable public AndroidOC openConnect;
    @Nullable public ParcelFileDescriptor tunDescriptor;

    public long connectedAt;
    public long lastStatsTime;
    public long lastRxBytes;
    public long lastTxBytes;

    @Nullable public String lastError;
    public final Random random = new Random();

    public VpnSession(long sessionId, LoginRequest config, OpenConnectVpnService service) {
        this.sessionId = sessionId;
        this.config = config;
        this.service = service;
        // Debuggable builds log at PROG_DEBUG and all others at PROG_INFO.
        boolean debuggable = (service.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.logLevel = debuggable ? PROG_DEBUG : PROG_INFO;
    }

    /** 取消会话：唤醒重试等待并中断正在阻塞的连接/主循环。 */
    public final void cancel() {
        // The flag is set before taking connectLock, so connect either sees it in its check under
        // the same lock or has already published the client that this call cancels.
        cancelled = true;
        synchronized (connectLock) {
            if (openConnect != null) openConnect.cancel();
        }
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
    }

    @Override
    public final void run() {
        // retry stays false until a tunnel has been up once, so a failure on the very first
        // connection is not retried.
        boolean retry = false;
        int attempt = 0;
        try {
            while (true) {
                if (cancelled) return;
                int result = connect(retry);
                if (cancelled || result == RESULT_SHUTDOWN || result == RESULT_FATAL) return;
                if (result == RESULT_EXIT) {
                    // 隧道曾建立成功，断开后重新计数并进入重连模式。
                    attempt = 0;
                    retry = true;
                }
                // When retry is false, the short-circuit skips the increment and any RESULT_RETRY
                // ends the session with lastError.
                if (!retry || ++attempt > RETRY_MAX_ATTEMPTS) {
                    reportStatus(ConnectionStatus.ERROR, lastError);
                    return;
                }
                // 指数退避（上限 60 秒）并加入随机抖动。
                long delayMs = Math.min(60000L, 1000L << Math.min(attempt, 6)) + random.nextInt(1000);
                log("连接中断（" + lastError + "），"
                        + delayMs / 1000 + " 秒后进行第 " + attempt + " 次重连");
                reportStatus(ConnectionStatus.RECONNECTING, "第 " + attempt + " 次重连");
                // A deadline on the monotonic clock lets an early wakeup resume only the remaining
                // wait instead of restarting the full delay.
                long deadline = SystemClock.elapsedRealtime() + delayMs;
                synchronized (retryLock) {
                    while (!cancelled) {
                        long wait = deadline - SystemClock.elapsedRealtime();
                        if (wait <= 0) break;
                        try {
                            retryLock.wait(wait);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt flag and returns; the finally block still
                            // releases the TUN descriptor and the client.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
                if (cancelled) return;
            }
        } catch (Throwable error) {
            Log.e(TAG, "session " + sessionId + " crashed", error);
            if (!cancelled) reportStatus(ConnectionStatus.ERROR, error.getMessage());
        } finally {
            // Cleanup closes the TUN descriptor first, then clears the cookie and destroys the
            // client under connectLock, so a racing cancel never reaches a destroyed instance.
            running = false;
            if (tunDescriptor != null) {
                try {
                    tunDescriptor.close();
                } catch (Exception e) {
                    Log.w(TAG, "close tun failed", e);
                }
                tunDescriptor = null;
            }
            synchronized (connectLock) {
                if (openConnect != null) {
                    openConnect.clearCookie();
                    openConnect.destroy();
                    openConnect = null;
                }
            }
            if (cancelled) {
                reportStatus(ConnectionStatus.DISCONNECTED, null);
            }
            // finishSession is posted after any status reports above, so the service handler
            // processes the final state before the session is finished.
            service.handler.post(() -> service.finishSession(this));
        }
    }

    /**
     * 执行一次完整的连接尝试，直到隧道断开或失败。
     * 返回 {@code RESULT_RETRY}/{@code RESULT_EXIT} 时可以重连。
     */
    public final int connect(boolean isRetry) {
        // Each attempt gets a brand-new client, and the previous one is destroyed under
        // connectLock before the new one becomes visible to cancel.
        AndroidOC openConnect = new AndroidOC(this, config, logLevel);
        int state;
        synchronized (connectLock) {
            if (this.openConnect != null) this.openConnect.destroy();
            this.openConnect = openConnect;
            if (cancelled) return RESULT_SHUTDOWN;
            state = isRetry ? ConnectionStatus.RECONNECTING : ConnectionStatus.CONNECTING;
        }
        reportStatus(state, null);
        openConnect.setLogLevel(logLevel);
        openConnect.setProtocol("anyconnect");
        openConnect.setXMLPost(true);
        openConnect.setPFS(false);
        openConnect.setReportedOS("android");

        // 设备标识首次生成后持久化复用。
        String deviceId;
        // Locking on DeviceIdStore.class stops concurrent callers from each generating and storing
        // a different id; 20 SecureRandom bytes become 40 uppercase hex characters, saved
        // asynchronously with apply.
        synchronized (DeviceIdStore.class) {
            SharedPreferences prefs = service.getSharedPreferences("cyberfly_native", Context.MODE_PRIVATE);
            deviceId = prefs.getString("mobile_device_id", null);
            if (deviceId == null) {
                byte[] bytes = new byte[20];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder(40);
                for (int index = 0; index < 20; index++) {
                    hex.append(String.format(Locale.ROOT, "%02X", bytes[index]));
                }
                deviceId = hex.toString();
                prefs.edit().putString("mobile_device_id", deviceId).apply();
            }
        }
        openConnect.setMobileInfo("1.0", "android", deviceId);

        if (openConnect.parseURL(config.serverUrl) != 0) {
            reportStatus(ConnectionStatus.ERROR, "服务器地址无效: " + config.serverUrl);
            return RESULT_FATAL;
        }

        // obtainCookie blocks through the authentication exchange, and cancellation is checked
        // before its result, so a cancel mid-handshake ends as RESULT_SHUTDOWN rather than as a
        // failure.
        int cookieResult = openConnect.obtainCookie();
        if (cancelled) return RESULT_SHUTDOWN;
        if (cookieResult != 0) {
            return handleFailure(openConnect, "认证握手失败（网络或服务器错误）");
        }

        if (!isRetry) {
            reportStatus(ConnectionStatus.AUTHENTICATED, null);
        }

        if (openConnect.makeCSTPConnection() != 0) {
            if (cancelled) return RESULT_SHUTDOWN;
            return handleFailure(openConnect, "建立隧道失败");
        }

        VpnService.Builder builder = service.new Builder();
        builder.setBlocking(true);

        // 配置入口指向应用的启动界面。
        Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        // An explicit mutability flag is mandatory for PendingIntents on Android 12 and later; if
        // there is no launch intent, the configure intent is null.
        PendingIntent configureIntent = intent == null ? null : PendingIntent.getActivity(
                service, 0, intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setConfigureIntent(configureIntent);
        builder.setSession("CyberFly VPN");

        // 路由与 DNS 只添加隧道已分配地址族的条目。
        LibOpenConnect.IPInfo ip = openConnect.getIPInfo();
        List<String> messages = new ArrayList<>();
        boolean ipv4 = false;
        if (ip.addr != null) {
            CidrNetwork address = ip.netmask != null && !ip.netmask.trim().isEmpty()
                    ? CidrNetwork.parse(ip.addr + "/" + ip.netmask.trim())
                    : CidrNetwork.parse(ip.addr);
            if (address == null) {
                address = CidrNetwork.parse(ip.addr);
                if (address != null) {
                    messages.add("IPv4 掩码无效，按 /32 处理: " + ip.netmask);
                }
            }
            if (address != null && !address.ipv6) {
                builder.addAddress(address.address, address.prefixLength);
                ipv4 = true;
                messages.add("IPv4 地址 " + address);
            }
        }

        boolean ipv6 = false;
        // netmask6 is tried first as the IPv6 address with its prefix; when it is absent or not
        // IPv6, addr6 is parsed on its own.
        CidrNetwork address6 = ip.netmask6 != null ? CidrNetwork.parse(ip.netmask6) : null;
        if ((address6 == null || !address6.ipv6) && ip.addr6 != null) {
            address6 = CidrNetwork.parse(ip.addr6);
        }
        if (address6 != null && address6.ipv6) {
            builder.addAddress(address6.address, address6.prefixLength);
            ipv6 = true;
            messages.add("IPv6 地址 " + address6);
        }

        // 分配了 IPv6 时 MTU 不低于 1280，否则不低于 576。
        int minMtu = ipv6 ? 1280 : 576;
        int effectiveMtu = Math.max(ip.MTU, minMtu);
        builder.setMtu(effectiveMtu);
        messages.add("MTU " + effectiveMtu);

        // Each include is reduced to its network address before it is added, and includes of a
        // family with no tunnel address are dropped and logged.
        if (ip.splitIncludes != null && !ip.splitIncludes.isEmpty()) {
            for (String include : ip.splitIncludes) {
                CidrNetwork route = CidrNetwork.parse(include);
                if (route == null) {
                    messages.add("忽略无法解析的路由: " + include);
                    continue;
                }
                if ((route.ipv6 && !ipv6) || (!route.ipv6 && !ipv4)) {
                    messages.add("跳过与隧道地址族不匹配的路由: " + include);
                    continue;
                }
                route = route.network();
                builder.addRoute(route.address, route.prefixLength);
            }
            messages.add("按服务器分流策略路由 " + ip.splitIncludes.size() + " 条网段");
        } else {
            // 只有隧道真正分配 IPv6 时才声明 IPv6 默认路由。
            if (ipv4) builder.addRoute("0.0.0.0", 0);
            if (ipv6) builder.addRoute("::", 0);
            else messages.add("隧道未分配 IPv6，系统将阻断 IPv6 流量");
            messages.add("全局路由");
        }
        if (ip.splitExcludes != null) {
            for (String exclude : ip.splitExcludes) {
                CidrNetwork route = CidrNetwork.parse(exclude);
                if (route == null) {
                    messages.add("忽略无法解析的排除网段: " + exclude);
                    continue;
                }
                // 跳过 0.0.0.0/32 排除网段。
                if (!route.ipv6 && route.prefixLength == 32 && "0.0.0.0".equals(route.address)) continue;
                route = route.network();
                // Exclude routes are added through RouteCompat only on API 33 and later; on older
                // systems, or if the lookup or add throws, the exclusion is logged as ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        RouteCompat.addExcludeRoute(builder, RouteCompat.toIpPrefix(InetAddress.getByName(route.address), route.prefixLength));
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                messages.add("当前系统版本不支持排除路由，已忽略: " + route);
            }
        }

        if (ip.DNS != null) {
            for (String dns : ip.DNS) {
                // A colon marks an IPv6 server, and servers of a family the tunnel has no address
                // for are skipped.
                boolean aaaa = dns.indexOf(':') >= 0;
                if (aaaa ? !ipv6 : !ipv4) {
                    messages.add("跳过与隧道地址族不匹配的 DNS: " + dns);
                    continue;
                }
                builder.addDnsServer(dns);
                messages.add("DNS " + dns);
            }
        }
        if (ip.domain != null) {
            // Example: ", a b" splits into "", "a" and "b", and the emptiness check drops the
            // leading blank token.
            for (String domain : ip.domain.trim().split("[\\s,]+")) {
                if (!domain.isEmpty()) {
                    builder.addSearchDomain(domain);
                    messages.add("搜索域 " + domain);
                }
            }
        }
        if (ip.splitDNS != null && !ip.splitDNS.isEmpty()) {
            messages.add("Android 不支持按域名分流 DNS，已忽略 " + ip.splitDNS.size() + " 条");
        }
        for (String message : messages) log(message);

        ParcelFileDescriptor vpnInterface = builder.establish();
        if (vpnInterface == null) {
            reportStatus(ConnectionStatus.ERROR, "系统拒绝建立 VPN 接口（未授权或已被其他 VPN 应用接管）");
            return RESULT_FATAL;
        }
        // The new descriptor is stored before the previous one is closed, so tunDescriptor never
        // refers to a closed descriptor and the cleanup in run closes whichever is current.
        ParcelFileDescriptor previous = tunDescriptor;
        tunDescriptor = vpnInterface;
        if (previous != null) {
            try {
                previous.close();
            } catch (Exception e) {
                Log.w(TAG, "close tun failed", e);
            }
        }

        if (openConnect.setupTunFD(vpnInterface.getFd()) != 0) {
            reportStatus(ConnectionStatus.ERROR, "无法接管 VPN 接口");
            return RESULT_FATAL;
        }
        openConnect.setupDTLS(60);

        // Set only on the first tunnel. lastStatsTime is reset on every attempt.
        if (connectedAt == 0) connectedAt = System.currentTimeMillis();
        lastStatsTime = 0;
        // CONNECTED is built directly rather than with of() so that it carries connectedAt, which
        // keeps the first tunnel's time across reconnects.
        ConnectionStatus connected = new ConnectionStatus(
                ConnectionStatus.CONNECTED, config.serverUrl, null, connectedAt,
                null, null, false);
        service.handler.post(() -> service.reportState(this, connected));
        running = true;

        try {
            int result;
            // mainloop is re-entered while it returns zero or more, with cancellation checked
            // between passes; a negative return such as -5 ends the tunnel and is recorded in
            // lastError.
            do {
                if (cancelled) return RESULT_SHUTDOWN;
                result = openConnect.mainloop(RECONNECT_TIMEOUT, RECONNECT_INTERVAL);
            } while (result >= 0);
            lastError = "隧道已断开（" + result + "）";
        } finally {
            running = false;
        }
        if (cancelled) return RESULT_SHUTDOWN;
        // A protect failure is reported as fatal before the normal RESULT_EXIT reconnect path is
        // taken.
        if (openConnect.protectFailed()) {
            reportStatus(ConnectionStatus.ERROR, "无法保护 VPN 套接字");
            return RESULT_FATAL;
        }
        return RESULT_EXIT;
    }

    /** 把 libopenconnect 的失败状态映射为重试决策。 */
    public final int handleFailure(AndroidOC openConnect, String fallback) {
        // Checks run in order: rejected certificate, protect failure, explicit auth failure
        // message, then a positive authFormCount. Only when none applies is the failure retryable,
        // with fallback stored as lastError.
        PeerCertRejection certRejection = openConnect.certRejection();
        if (certRejection != null) {
            ConnectionStatus status = new ConnectionStatus(
                    ConnectionStatus.CERT_HASH_MISMATCH, config.serverUrl,
                    certRejection.reason, 0, certRejection.fingerprint,
                    certRejection.reason, certRejection.pinned);
            service.handler.post(() -> service.reportState(this, status));
            return RESULT_FATAL;
        }
        if (openConnect.protectFailed()) {
            reportStatus(ConnectionStatus.ERROR, "无法保护 VPN 套接字");
            return RESULT_FATAL;
        }
        if (openConnect.authFailure() != null) {
            reportStatus(ConnectionStatus.AUTH_FAILED, openConnect.authFailure());
            return RESULT_FATAL;
        }
        if (openConnect.authFormCount() > 0) {
            reportStatus(ConnectionStatus.AUTH_FAILED, "认证失败，请检查用户名和密码");
            return RESULT_FATAL;
        }
        lastError = fallback;
        return RESULT_RETRY;
    }

    public final void log(String message) {
        service.controller.addLog(message);
    }

    /**
     * Builds a plain status with of() and posts it, so reports reach reportState in call order on
     * the service handler.
     */
    public final void reportStatus(int state, @Nullable String detail) {
        ConnectionStatus status = ConnectionStatus.of(state, config.serverUrl, detail);
        service.handler.post(() -> service.reportState(this, status));
    }
}
