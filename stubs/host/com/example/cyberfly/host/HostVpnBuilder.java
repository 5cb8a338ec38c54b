/*
 * Stand-in for Android's VPN facility on the host (a Robolectric shadow of VpnService.Builder).
 * The String overloads, which need Android's InetAddress.parseNumericAddress, hand on to the
 * InetAddress overloads; establish() grants the interface as a FIFO opened read-write: a real fd
 * that libopenconnect polls without spinning. The last builder is kept for tests to read.
 */
package com.example.cyberfly.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    public static VpnService.Builder lastEstablished;
    public static File lastInterface;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // getByName also resolves host names, which Android's String overloads reject with
        // IllegalArgumentException because they accept only numeric addresses.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        // Never gives null here, unlike Android, where establish returns null when the app is not
        // prepared.
        File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun");
        new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor();
        lastEstablished = builder;
        lastInterface = fifo;
        return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
