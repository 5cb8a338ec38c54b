/*
 * Handles the LibOpenConnect callbacks for one VPN session. It fills login forms from a
 * LoginRequest, passes progress messages to the session log, protects sockets through
 * session.service, and posts status and traffic snapshots to the service handler as DispatchTask
 * objects. Failure outcomes are kept in volatile fields and exposed through accessors.
 * authFormCount and passwordSubmitted carry state from one form callback to the next.
 */
package com.example.cyberfly.core;

import util.StateUtils;

import android.os.SystemClock;

import com.example.cyberfly.service.OpenConnectVpnService;

import dispatch.DispatchTask;

import org.infradead.libopenconnect.LibOpenConnect;

public final class AndroidOC extends LibOpenConnect {
    /**
     * With a limit of 3, the fourth form prompt cancels the login.
     */
    private static final int MAX_AUTH_FORMS = 3;

    private final VpnSession session;
    private final LoginRequest request;
    private final int maxLogLevel;
    private int authFormCount;
    private boolean passwordSubmitted;
    /**
     * These volatile fields are written inside callbacks, and volatile guarantees that accessor
     * reads from another thread see the latest write.
     */
    private volatile String authFailure;
    private volatile boolean protectFailed;
    private volatile PeerCertRejection certRejection;

    public AndroidOC(VpnSession session, LoginRequest request, int maxLogLevel) {
        this.session = session;
        this.request = request;
        this.maxLogLevel = maxLogLevel;
    }

    public String authFailure() {
        return authFailure;
    }

    public int authFormCount() {
        return authFormCount;
    }

    public boolean protectFailed() {
        return protectFailed;
    }

    public PeerCertRejection certRejection() {
        return certRejection;
    }

    @Override
    public int onProcessAuthForm(AuthForm form) {
        // The count goes up before any check, so the first form counts as 1.
        authFormCount++;
        if (form.banner != null && !form.banner.trim().isEmpty()) {
            session.log("服务器公告: " + form.banner.trim());
        }
        // Server error text counts as a rejection only from the second form on. An error on the
        // first form is ignored and the form is filled normally.
        if (authFormCount > 1 && form.error != null && !form.error.trim().isEmpty()) {
            authFailure = form.error.trim();
            session.log("服务器拒绝登录: " + authFailure);
            return OC_FORM_RESULT_CANCELLED;
        }
        if (authFormCount > MAX_AUTH_FORMS) {
            authFailure = "服务器反复要求填写登录表单，已停止重试";
            session.log(authFailure);
            return OC_FORM_RESULT_CANCELLED;
        }

        boolean submittedPassword = false;
        for (FormOpt option : form.opts) {
            // Options flagged as ignored are left untouched.
            if ((option.flags & OC_FORM_OPT_IGNORE) != 0) continue;
            switch (option.type) {
                case OC_FORM_OPT_TEXT:
                    // Every text option gets the username. A blank username cancels the whole form
                    // instead of sending it empty.
                    if (isBlank(request.username)) {
                        authFailure = "未设置用户名";
                        return OC_FORM_RESULT_CANCELLED;
                    }
                    option.value = request.username;
                    break;
                case OC_FORM_OPT_SELECT:
                    // A select is filled only when it has no value and has choices. The auth group
                    // uses the form's preselected index, and any other select uses index 0. An
                    // out-of-range index such as 5 with two choices falls back to 0.
                    if (isBlank(option.value) && !option.choices.isEmpty()) {
                        int selected = option == form.authgroupOpt ? form.authgroupSelection : 0;
                        if (selected < 0 || selected >= option.choices.size()) {
                            selected = 0;
                        }
                        option.value = option.choices.get(selected).name;
                        session.log("自动选择 " + trim(option.label) + ": " + trim(option.choices.get(selected).label));
                    }
                    break;
                case OC_FORM_OPT_PASSWORD:
                    if (isBlank(request.password)) {
                        authFailure = "未设置密码";
                        return OC_FORM_RESULT_CANCELLED;
                    }
                    // A repeated password prompt means the supplied credentials
                    // were rejected, so stop instead of submitting them again.
                    if (passwordSubmitted) {
                        authFailure = "用户名或密码错误，或套餐已到期";
                        session.log("服务器再次要求输入密码，判定为认证失败");
                        return OC_FORM_RESULT_CANCELLED;
                    }
                    option.value = request.password;
                    // A local flag is used so that passwordSubmitted changes only after the whole
                    // form is filled. A form cancelled partway leaves it unchanged.
                    submittedPassword = true;
                    break;
                default:
                    break;
            }
        }
        passwordSubmitted |= submittedPassword;
        return OC_FORM_RESULT_OK;
    }

    @Override
    public void onProgress(int level, String message) {
        // Messages above maxLogLevel and blank messages are dropped.
        if (level > maxLogLevel || message == null || message.trim().isEmpty()) {
            return;
        }
        session.log(message.trim());
    }

    @Override
    public void onProtectSocket(int fd) {
        // When protect fails, cancel() aborts the connection, and the failure stays readable
        // through protectFailed().
        if (!session.service.protect(fd)) {
            protectFailed = true;
            session.log("无法保护 VPN 套接字 fd=" + fd + "，终止连接");
            cancel();
        }
    }

    @Override
    public void onReconnected() {
        session.log("已重新连接");
        OpenConnectVpnService service = session.service;
        // The status keeps session.connectedAt rather than the current time.
        ConnectionStatus status = new ConnectionStatus(
            ConnectionStatus.CONNECTED,
            session.config.serverUrl,
            null,
            session.connectedAt,
            null,
            null,
            false
        );
        // Status updates are posted with code 0, and traffic snapshots use 1.
        service.handler.post(new DispatchTask(service, session, status, 0));
    }

    @Override
    public void onStatsUpdate(VPNStats stats) {
        long now = SystemClock.elapsedRealtime();
        long lastTime = session.lastStatsTime;
        long rxRate;
        long txRate;
        // Byte rates per second since the previous update.
        if (lastTime > 0L && now > lastTime) {
            long elapsed = now - lastTime;
            rxRate = Math.max(0L, (stats.rxBytes - session.lastRxBytes) * 1000L / elapsed);
            txRate = Math.max(0L, (stats.txBytes - session.lastTxBytes) * 1000L / elapsed);
        } else {
            rxRate = 0L;
            txRate = 0L;
        }
        // The time and totals are stored as the baseline for the next update.
        session.lastStatsTime = now;
        long rxBytes = session.lastRxBytes = stats.rxBytes;
        long txBytes = session.lastTxBytes = stats.txBytes;
        OpenConnectVpnService service = session.service;
        TrafficSnapshot snapshot = new TrafficSnapshot(rxBytes, txBytes, rxRate, txRate);
        service.handler.post(new DispatchTask(service, session, snapshot, 1));
    }

    @Override
    public int onValidatePeerCert(String reason) {
        // The fingerprint is read first so a rejection can record it.
        String fingerprint = getPeerCertHash();
        boolean pinned = request.certPin != null && !request.certPin.trim().isEmpty();
        // A result of 0 from checkPeerCertHash counts as a match with the pin, and returning 0
        // accepts the certificate. Every other path returns 1, which rejects it.
        if (pinned && checkPeerCertHash(request.certPin.trim()) == 0) {
            session.log("服务器证书未通过系统校验（" + trim(reason) + "），但与用户已确认的指纹一致，继续连接");
            return 0;
        }
        certRejection = new PeerCertRejection(fingerprint, trim(reason), pinned);
        session.log(
            pinned
                ? StateUtils.concat("服务器证书指纹与已信任的指纹不一致，已拒绝连接: ", fingerprint)
                : "服务器证书不受信任，已拒绝连接: " + trim(reason)
        );
        return 1;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
