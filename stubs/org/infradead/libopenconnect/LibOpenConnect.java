/*
 * Our own replacement of the OpenConnect Java binding, which no registry serves. It hands every
 * call on to the system libopenconnect (Debian's libopenconnect5) through LibOpenConnect.c, and the
 * library's callbacks come back to the abstract methods on the calling thread. Only the members
 * this project uses are here.
 */
package org.infradead.libopenconnect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public abstract class LibOpenConnect {
    /* Values as in openconnect.h. */
    public static final int OC_FORM_OPT_TEXT = 1;
    public static final int OC_FORM_OPT_PASSWORD = 2;
    public static final int OC_FORM_OPT_SELECT = 3;
    public static final int OC_FORM_OPT_IGNORE = 0x0001;
    public static final int OC_FORM_RESULT_OK = 0;
    public static final int OC_FORM_RESULT_CANCELLED = 1;

    static {
        // A native library loads into one class loader only, and every Robolectric sandbox has its
        // own, so each loader gets a copy of the library built by Maven (system property
        // openconnect.jni).
        try {
            // Each class initialization in a new loader leaves one more temp copy until the JVM
            // exits; without the openconnect.jni property, Paths.get throws NullPointerException,
            // which also reaches callers as ExceptionInInitializerError.
            Path copy = Files.createTempFile("openconnect-jni", ".so");
            copy.toFile().deleteOnExit();
            Files.copy(Paths.get(System.getProperty("openconnect.jni")), copy, StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static class FormChoice {
        public String name;
        public String label;
    }

    public static class FormOpt {
        public int type;
        public int flags;
        public String label;
        /** Set by onProcessAuthForm; handed back to the library when the callback returns. */
        public String value;
        public List<FormChoice> choices = new ArrayList<>();
    }

    public static class AuthForm {
        public String banner;
        public String error;
        public List<FormOpt> opts = new ArrayList<>();
        /** The same object as the auth-group select's entry in opts, or null. */
        public FormOpt authgroupOpt;
        public int authgroupSelection;
    }

    public static class VPNStats {
        public long rxBytes;
        public long txBytes;
    }

    public static class IPInfo {
        public String addr;
        public String netmask;
        public String addr6;
        public String netmask6;
        public String domain;
        public int MTU;
        public List<String> DNS = new ArrayList<>();
        public List<String> splitIncludes = new ArrayList<>();
        public List<String> splitExcludes = new ArrayList<>();
        public List<String> splitDNS = new ArrayList<>();
    }

    /** The native context (vpninfo and command pipe); 0 after destroy(). */
    private long handle;

    protected LibOpenConnect() {
        handle = init();
    }

    public abstract int onProcessAuthForm(AuthForm form);

    public abstract void onProgress(int level, String message);

    public abstract void onProtectSocket(int fd);

    public abstract void onReconnected();

    public abstract void onStatsUpdate(VPNStats stats);

    public abstract int onValidatePeerCert(String reason);

    /** The connection parameters the server assigned, or null before a CSTP connection. */
    public IPInfo getIPInfo() {
        IPInfo info = new IPInfo();
        return fillIPInfo(info) == 0 ? info : null;
    }

    private native long init();

    private native int fillIPInfo(IPInfo info);

    public native void setLogLevel(int level);

    public native int setProtocol(String protocol);

    public native void setXMLPost(boolean enabled);

    public native void setPFS(boolean enabled);

    public native int setReportedOS(String os);

    public native int setMobileInfo(String platformVersion, String deviceType, String uniqueId);

    public native int parseURL(String url);

    public native int obtainCookie();

    public native int makeCSTPConnection();

    public native int setupTunFD(int fd);

    public native int setupDTLS(int attemptPeriod);

    public native int mainloop(int reconnectTimeout, int reconnectInterval);

    public native String getPeerCertHash();

    public native int checkPeerCertHash(String hash);

    public native void clearCookie();

    /** Safe from any thread: writes OC_CMD_CANCEL to the command pipe. */
    public native void cancel();

    /** Safe from any thread: writes OC_CMD_STATS; mainloop answers with onStatsUpdate. */
    public native void requestStats();

    public native void destroy();
}
