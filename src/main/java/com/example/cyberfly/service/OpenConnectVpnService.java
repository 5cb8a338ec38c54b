/*
 * Runs a VPN connection as a foreground service and keeps one notification, id 1, in step with the
 * shared connection state. A START intent takes the pending LoginRequest from the state holder and
 * cancels any running session. It then builds a new VpnSession with the next id, registers a
 * watcher for non-VPN internet networks and queues the session on a single-thread executor.
 * Sessions call back through reportState and finishSession, which ignore any session that is no
 * longer the current one. A STOP intent, revocation or destruction cancels the session or tears
 * the service down. All posted tasks run on the main-looper handler.
 */
package com.example.cyberfly.service;

import util.NotificationChannels;
import util.ServiceHelper;
import util.StateUtils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.example.cyberfly.R;
import com.example.cyberfly.core.ConnectionStatus;
import com.example.cyberfly.core.LoginRequest;
import com.example.cyberfly.core.SocketProtector;
import com.example.cyberfly.core.VpnSession;
import com.example.cyberfly.core.VpnStateHolder;

import network.NamedThreadFactory;
import network.NetworkCallbackListener;
import network.NetworkWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("VpnServicePolicy")
public class OpenConnectVpnService extends VpnService implements SocketProtector {

    /**
     * Every post and removeCallbacks goes through this one main-looper handler, so refreshTask and
     * shutdownTask always run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared state holder; the pendingConfig handoff from the caller is guarded by locking on this
     * object.
     */
    public final VpnStateHolder controller = VpnStateHolder.INSTANCE;

    /**
     * A single worker thread means a replacement session begins only after the cancelled one's run
     * method returns.
     */
    public ExecutorService executor;
    public NetworkWatcher networkWatcher;
    public VpnSession session;
    /**
     * Post-incremented when each session is built, so the first session gets id 1 and the next
     * gets id 2.
     */
    public long sessionCounter = 1;

    /**
     * Re-posts itself and stops once the state leaves CONNECTED. updateNotification removes it
     * before posting again, so only one chain is live at a time.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ConnectionStatus current = controller.getState();
            if (current.state != ConnectionStatus.CONNECTED) return;
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(1, buildNotification(current));
            // Asks the library for traffic figures; they come back through onStatsUpdate.
            VpnSession running = session;
            if (running != null) {
                // The check and the call happen under the session's connectLock, so openConnect
                // cannot change between them.
                synchronized (running.connectLock) {
                    if (running.openConnect != null) running.openConnect.requestStats();
                }
            }
            // The period is 30000 ms on API 33 and later, and 1000 ms below that.
            handler.postDelayed(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 30000 : 1000);
        }
    };

    /**
     * Reads the startId field when it runs, not when it is posted. stopSelf(int) stops the service
     * only if no newer start has arrived since.
     */
    public final Runnable shutdownTask = () -> {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(this.startId);
    };

    /**
     * Overwritten on every onStartCommand, so it always holds the most recent start id.
     */
    public int startId;

    @Override
    public final void onCreate() {
        super.onCreate();
        // The executor and watcher must exist before any start command, since onStartCommand and
        // onDestroy use both without null checks.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory());
        networkWatcher = new NetworkWatcher(this, handler, new ServiceHelper(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createVpnChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
        // Enters the foreground at once with whatever state the holder already has.
        startForeground(1, buildNotification(controller.getState()));
    }

    /**
     * Pending tasks are removed first so that neither can run against a destroyed service.
     * Cancelling a live session moves a non-terminal state to disconnected, so observers never see a
     * stale active state.
     */
    @Override
    public final void onDestroy() {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(shutdownTask);
        networkWatcher.unregister();
        if (session != null) {
            session.cancel();
            session = null;
            if (!StateUtils.isTerminal(controller.getState().state)) {
                controller.setState(ConnectionStatus.of(ConnectionStatus.DISCONNECTED, null, null));
            }
        }
        // shutdown lets an already queued session finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        Log.i("CyberFly", "VPN permission revoked");
        // Also appended to the holder's user-visible log before disconnecting.
        controller.addLog("VPN 权限已被撤销或已被其他 VPN 应用接管");
        disconnect();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        // A null intent gives a null action, which falls through to the final else branch and is
        // reported as an error.
        String action = intent != null ? intent.getAction() : null;

        if ("com.example.cyberfly.action.STOP".equals(action)) {
            disconnect();
        } else if ("com.example.cyberfly.action.START".equals(action)) {
            LoginRequest config;
            // The config is read and cleared under one lock, so each stored request starts at most
            // one session. A repeated START with no new request gets a null config.
            synchronized (controller) {
                config = controller.pendingConfig;
                controller.pendingConfig = null;
            }
            if (config == null) {
                reportError("缺少连接参数");
                return START_NOT_STICKY;
            }
            // The old session is cancelled but not waited for; its later calls are ignored because
            // session now points elsewhere.
            if (session != null) {
                Log.i("CyberFly", "replacing session " + session.sessionId
                        + " (" + session.config.serverUrl + ")");
                session.cancel();
            }
            // Stops the old session's refresh chain so it cannot repaint a stale connected
            // notification.
            handler.removeCallbacks(refreshTask);
            session = new VpnSession(sessionCounter++, config, this);

            ConnectionStatus connecting = ConnectionStatus.of(ConnectionStatus.CONNECTING, config.serverUrl, null);
            startForeground(1, buildNotification(connecting));

            // Passing null makes the VPN follow the system's default network until the watcher
            // sets something else.
            setUnderlyingNetworks(null);
            NetworkWatcher watcher = networkWatcher;
            NetworkCallbackListener callback = watcher.callback;
            ConnectivityManager connectivityManager = watcher.connectivityManager;
            // Registers only once per service. The registered flag is set only if registration
            // succeeds, and a failure is logged while the connection attempt goes on.
            if (!watcher.registered && connectivityManager != null) {
                // NOT_VPN keeps this service's own tunnel out of the watched networks.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build();
                try {
                    if (watcher.bestMatching) {
                        connectivityManager.registerBestMatchingNetworkCallback(request, callback, watcher.handler);
                    } else {
                        connectivityManager.registerNetworkCallback(request, callback);
                    }
                    watcher.registered = true;
                } catch (RuntimeException e) {
                    Log.w("CyberFly", "register network callback failed", e);
                }
            }
            // Unlike the startForeground call above, this also stores the connecting state in the
            // holder.
            updateNotification(connecting);
            executor.execute(session);
        } else {
            // Covers any other action, including the null action from a null intent.
            reportError("请在 CyberFly 中手动连接（暂不支持系统“始终开启的 VPN”）");
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, since
        // every start needs a fresh request.
        return START_NOT_STICKY;
    }

    /**
     * With no session there is nothing to wait for, so the state goes to disconnected and the
     * service tears down at once. With a session, only the disconnecting state is shown and the
     * session is cancelled.
     */
    public final void disconnect() {
        // A local copy keeps the null check and the later use on the same object.
        VpnSession current = session;
        if (current == null) {
            if (!StateUtils.isTerminal(controller.getState().state)) {
                controller.setState(ConnectionStatus.of(ConnectionStatus.DISCONNECTED, null, null));
            }
            teardown();
            return;
        }
        // 9 = disconnecting
        updateNotification(ConnectionStatus.of(9, current.config.serverUrl, null));
        // The service is not stopped here; it stops through finishSession once it is called with
        // this same session.
        current.cancel();
    }

    public final void reportError(String message) {
        // A start that carries no request while a session runs is only logged, and the running
        // session is kept.
        if (session != null) {
            Log.w("CyberFly", "ignoring start without request while a session is running: " + message);
            return;
        }
        ConnectionStatus status = ConnectionStatus.of(ConnectionStatus.ERROR, null, message);
        controller.setState(status);
        teardown();
    }

    /** A replaced session's late posts must not overwrite the current session's state. */
    public final void reportState(VpnSession from, ConnectionStatus status) {
        // Identity comparison. A session replaced by a newer START fails it, so its late posts
        // change nothing.
        if (from == session) updateNotification(status);
    }

    /**
     * Releases a session whose thread has ended and lets the service stop. A replaced session
     * changes nothing, since the current one still runs.
     */
    public final void finishSession(VpnSession finished) {
        if (finished != session) return;
        session = null;
        networkWatcher.unregister();
        // Posted rather than run inline so that stopping happens on the main thread. The state is
        // left as the session last reported it.
        handler.post(shutdownTask);
    }

    /**
     * Every state change goes through here. The holder is updated first, then the refresh chain is
     * reset; for example, CONNECTED restarts the chain, while CONNECTING stops it.
     */
    public final void updateNotification(ConnectionStatus status) {
        controller.setState(status);
        handler.removeCallbacks(refreshTask);
        if (status.state == ConnectionStatus.CONNECTED) {
            handler.post(refreshTask);
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(1, buildNotification(status));
    }

    public final Notification buildNotification(ConnectionStatus status) {
        int state = status.state;
        CharSequence text;
        String label;
        if (state == ConnectionStatus.CONNECTED) {
            String server = status.server;
            // A null server gives just the connected label with an empty suffix.
            label = "已连接 · ".concat(server == null ? "" : server);
            text = label;
        } else {
            label = StateUtils.label(state);
            text = label;
        }
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        ArrayList<Object> person = new ArrayList<>();
        ArrayList<NotificationCompat.Action> wearableActions = new ArrayList<>();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> lines = new ArrayList<>();
        // Text longer than 5120 characters is cut to its first 5120.
        if (text != null && label.length() > 5120) {
            text = label.subSequence(0, 5120);
        }
        notification.icon = R.drawable.ic_notification;
        // The builder reads these flags back below. Non-terminal states cannot be swiped away, and
        // updates do not alert again.
        if (!StateUtils.isTerminal(state)) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
        }
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Tapping the notification opens the app's launcher activity. With no launch intent, the
        // notification has no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent;
        if (launchIntent == null) {
            contentIntent = null;
        } else {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 here and 1 for the stop intent keep the two PendingIntents distinct.
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // no stop action while already disconnecting (9)
        if (!StateUtils.isTerminal(state) && state != 9) {
            PendingIntent p = PendingIntent.getService(this, 1, new Intent(this, OpenConnectVpnService.class).setAction("com.example.cyberfly.action.STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            actions.add(new NotificationCompat.Action(0, "断开", p));
        }

        Bundle extras = new Bundle();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the notification is posted to the channel with id "vpn".
            builder = new Notification.Builder(this, "vpn");
        } else {
            builder = new Notification.Builder(this);
        }
        // Values come from the bare Notification above. Fields never set pass their defaults, null
        // or 0.
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle("CyberFly VPN")
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null);
        builder.setUsesChronometer(false);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        // Each compat action becomes a platform action. Its extras are copied into a new Bundle,
        // so the action's own Bundle is not modified.
        for (NotificationCompat.Action action : actions) {
            IconCompat icon = action.getIconCompat();
            boolean allowGeneratedReplies = action.getAllowGeneratedReplies();
            Bundle actionExtras = action.getExtras();
            // When getIconCompat returns null, the platform action gets a null icon.
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon != null ? icon.toIcon(null) : null, action.title, action.actionIntent);
            Bundle extras2 = actionExtras != null ? new Bundle(actionExtras) : new Bundle();
            extras2.putBoolean("android.support.allowGeneratedReplies", allowGeneratedReplies);
            actionBuilder.setAllowGeneratedReplies(allowGeneratedReplies);
            extras2.putInt("android.support.action.semanticAction", 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                actionBuilder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionBuilder.setContextual(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                actionBuilder.setAuthenticationRequired(false);
            }
            extras2.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
            actionBuilder.addExtras(extras2);
            builder.addAction(actionBuilder.build());
        }
        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);

        builder.setCategory(null);
        builder.setColor(Notification.COLOR_DEFAULT);
        // Private visibility hides the content text on a secure lock screen.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);

        builder.setSound(notification.sound, notification.audioAttributes);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList<String> personUris = new ArrayList<>(person.size());
            // no person is ever added, so this list stays empty
            Iterator<Object> it = person.iterator();
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
            // The ArraySet removes duplicates between person URIs and lines before they become
            // people.
            ArraySet<String> merged = new ArraySet<>(personUris.size() + lines.size());
            merged.addAll(personUris);
            merged.addAll(lines);
            lines = new ArrayList<>(merged);
        }
        // Each remaining string is added as a person on the notification.
        if (!lines.isEmpty()) {
            for (int i = 0; i < lines.size(); i++) {
                builder.addPerson(lines.get(i));
            }
        }
        Bundle extras3;
        // Each wearable action is stored as a Bundle under its index key, "0", "1" and so on,
        // inside an "android.car.EXTENSIONS" Bundle. When the list is empty, setExtras receives
        // null.
        if (wearableActions.size() > 0) {
            extras3 = new Bundle();
            Bundle wearExtras = extras3.getBundle("android.car.EXTENSIONS");
            if (wearExtras == null) {
                wearExtras = new Bundle();
            }
            Bundle wearExtrasCopy = new Bundle(wearExtras);
            Bundle wearActions = new Bundle();
            for (int i2 = 0; i2 < wearableActions.size(); i2++) {
                String str = Integer.toString(i2);
                NotificationCompat.Action action2 = wearableActions.get(i2);
                Bundle actionBundle = new Bundle();
                IconCompat icon2 = action2.getIconCompat();
                Bundle actionExtras2 = action2.getExtras();
                actionBundle.putInt("icon", icon2 != null ? icon2.getResId() : 0);
                actionBundle.putCharSequence("title", action2.title);
                actionBundle.putParcelable("actionIntent", action2.actionIntent);
                Bundle extras5 = actionExtras2 != null ? new Bundle(actionExtras2) : new Bundle();
                extras5.putBoolean("android.support.allowGeneratedReplies", action2.getAllowGeneratedReplies());
                actionBundle.putBundle("extras", extras5);
                actionBundle.putParcelableArray("remoteInputs", null);
                actionBundle.putBoolean("showsUserInterface", action2.getShowsUserInterface());
                actionBundle.putInt("semanticAction", 0);
                wearActions.putBundle(str, actionBundle);
            }
            wearExtras.putBundle("invisible_actions", wearActions);
            wearExtrasCopy.putBundle("invisible_actions", wearActions);
            extras3.putBundle("android.car.EXTENSIONS", wearExtras);
            extras.putBundle("android.car.EXTENSIONS", wearExtrasCopy);
        } else {
            extras3 = null;
        }
        builder.setExtras(extras3);
        builder.setRemoteInputHistory((CharSequence[]) null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setSettingsText(null);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            // From API 26 the channel decides sound, lights and vibration, so these builder-level
            // settings are cleared.
            if (!TextUtils.isEmpty("vpn")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Iterator<Object> it3 = person.iterator();
            if (it3.hasNext()) {
                it3.next().getClass();
                throw new ClassCastException();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        return builder.build();
    }

    /**
     * Used when no session is left to wait for. It stops refresh and pending shutdown, unregisters
     * the watcher, removes the notification and stops the service for the latest startId, but
     * leaves the session field and executor untouched.
     */
    public final void teardown() {
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(shutdownTask);
        networkWatcher.unregister();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }
}
