/*
 * Process-wide singleton that keeps the latest connection status and a bounded log history. It
 * passes each log line, state change and traffic snapshot to every registered listener by posting
 * onto that listener's own handler. The object monitor guards state and logBuffer, while listeners
 * is a copy-on-write list, so dispatch loops run outside the lock and tolerate concurrent
 * registration.
 */
package com.example.cyberfly.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bridge.StatusListener;
import util.StateUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VPN 服务与 UI 层共享的「最近一次状态 + 滚动日志」单例。
 * 日志一经产生即写入 ring buffer，并分发到当前监听器。
 */
public final class VpnStateHolder {

    /** 日志上限。 */
    private static final int MAX_LOG = 200;

    public static final VpnStateHolder INSTANCE = new VpnStateHolder();

    /** 当前状态。 */
    @NonNull public ConnectionStatus state = ConnectionStatus.of(ConnectionStatus.IDLE, null, null);

    /** 日志缓冲（按写入顺序）。 */
    public final ArrayDeque<String> logBuffer = new ArrayDeque<>();

    /** 连接配置。 */
    @Nullable public LoginRequest pendingConfig;

    public final CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();

    /** 当前快照，UI 复位用。 */
    public synchronized ConnectionStatus getState() {
        return state;
    }

    /** 追加一条日志，超出上限时丢弃最旧条目，并分发到当前监听器。 */
    public void addLog(String message) {
        // With MAX_LOG at 200, the 201st line evicts the oldest, so the buffer keeps the latest
        // 200 in write order, and dispatch happens only after the lock is released.
        synchronized (this) {
            logBuffer.addLast(message);
            while (logBuffer.size() > MAX_LOG) {
                logBuffer.removeFirst();
            }
        }
        for (StatusListener listener : listeners) {
            listener.handler.post(() -> listener.onLog(message));
        }
    }

    /** 写入新状态并分发到当前监听器。 */
    public void setState(@NonNull ConnectionStatus newState) {
        synchronized (this) {
            this.state = newState;
        }
        for (StatusListener listener : listeners) {
            // Each listener gets its own map built from newState, so posted tasks never share one
            // mutable map.
            HashMap<String, Object> map = newState.toMap();
            listener.handler.post(() -> listener.onState(map));
        }
        // 发布空的流量快照，使界面上的统计归零。
        if (StateUtils.isSessionActive(newState.state) || newState.state == 9) {
            publishStats(TrafficSnapshot.EMPTY);
        }
    }

    /** 分发一次统计快照。 */
    public void publishStats(@NonNull TrafficSnapshot snapshot) {
        for (StatusListener listener : listeners) {
            // A fresh map per listener, as in setState, keeps listeners from seeing each other's
            // changes.
            HashMap<String, Object> map = new HashMap<>();
            map.put("rxBytes", snapshot.rxBytes);
            map.put("txBytes", snapshot.txBytes);
            map.put("rxRate", snapshot.rxRate);
            map.put("txRate", snapshot.txRate);
            listener.handler.post(() -> listener.onStats(map));
        }
    }
}
