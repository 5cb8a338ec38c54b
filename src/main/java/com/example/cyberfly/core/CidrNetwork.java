package com.example.cyberfly.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class CidrNetwork {
    public final String address;

    public final int prefixLength;

    public final boolean ipv6;

    public CidrNetwork(int prefixLength, String address, boolean ipv6) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.ipv6 = ipv6;
    }

    /**
     * The regex accepts values such as 999, so isIpv4 also checks each octet range.
     */
    public static final Pattern IPV4_PATTERN = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

    /**
     * This is only a loose character check, and parse validates IPv6 properly through InetAddress.
     */
    public static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9A-Fa-f:.]+$");

    public static boolean isIpv4(String text) {
        if (!IPV4_PATTERN.matcher(text).matches()) {
            return false;
        }
        for (String octet : text.split("\\.")) {
            if (Integer.parseInt(octet) > 255) {
                return false;
            }
        }
        return true;
    }

    public static CidrNetwork parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        int slash = trimmed.indexOf('/');
        String host = slash >= 0 ? trimmed.substring(0, slash) : trimmed;
        String suffix = slash >= 0 ? trimmed.substring(slash + 1) : null;
        // The presence of a colon alone decides the address family.
        boolean isV6 = host.indexOf(':') >= 0;
        if (!(isV6 ? IPV6_PATTERN.matcher(host).matches() : isIpv4(host))) {
            return null;
        }
        int maxPrefix = isV6 ? 128 : 32;
        int prefix;
        if (suffix == null) {
            prefix = maxPrefix;
        } else if (suffix.matches("^\\d{1,3}$")) {
            prefix = Integer.parseInt(suffix);
        } else {
            if (isV6 || !isIpv4(suffix)) {
                return null;
            }
            prefix = prefixLengthFromMask(suffix);
        }
        // An out-of-range prefix such as /33 on IPv4 is rejected here, and so is the -1 returned
        // for a bad mask.
        if (prefix < 0 || prefix > maxPrefix) {
            return null;
        }
        if (isV6) {
            try {
                // An IPv6-looking string that InetAddress cannot parse throws and yields null.
                if (InetAddress.getByName(host).getAddress() == null) {
                    return null;
                }
            } catch (UnknownHostException | SecurityException e) {
                return null;
            }
        }
        return new CidrNetwork(prefix, host, isV6);
    }

    // Prefix length of a dotted IPv4 netmask, or -1 if its bits are not contiguous.
    private static int prefixLengthFromMask(String mask) {
        long bits = 0;
        for (String octet : mask.split("\\.")) {
            bits = (bits << 8) | Integer.parseInt(octet);
        }
        int bitCount = Long.bitCount(bits);
        return bits != (bitCount == 0 ? 0L : 4294967295L & ((-1) << (32 - bitCount))) ? -1 : bitCount;
    }

    // Copy of this network with all host bits cleared.
    public final CidrNetwork network() {
        byte[] bytes;
        try {
            bytes = InetAddress.getByName(this.address).getAddress();
        } catch (UnknownHostException | SecurityException e) {
            bytes = null;
        }
        if (bytes == null) {
            // If the address cannot be parsed, the network is returned unchanged.
            return this;
        }
        for (int index = 0; index < bytes.length; index++) {
            // With prefix 20 at byte index 2, 20-16 leaves 4 bits kept, giving the mask 0xF0,
            // while later bytes become 0.
            int keptBits = Math.max(0, Math.min(8, this.prefixLength - (index * 8)));
            bytes[index] = (byte) (bytes[index] & ((keptBits == 0 ? 0 : (-1) << (8 - keptBits)) & 255));
        }
        try {
            return new CidrNetwork(this.prefixLength, InetAddress.getByAddress(bytes).getHostAddress(), this.ipv6);
        } catch (UnknownHostException e) {
            return this;
        }
    }

    @Override
    public final String toString() {
        return this.address + "/" + this.prefixLength;
    }
}
