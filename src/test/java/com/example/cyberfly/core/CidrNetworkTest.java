/*
 * Checks CidrNetwork.parse and network() on IPv4 and IPv6 input. parse returns null on any invalid
 * input rather than throwing. With no prefix, the length defaults to the full address size, 32 or
 * 128.
 */
package com.example.cyberfly.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CidrNetworkTest {

    @Test
    public void parsesPrefixesAndMasks() {
        // Surrounding spaces are accepted, and the dotted mask becomes a prefix length: 255 and
        // 255 give 16 bits, plus 240 (11110000) gives 4 more, for 20.
        assertEquals("10.1.2.3/20", CidrNetwork.parse(" 10.1.2.3/255.255.240.0 ").toString());
        assertEquals(32, CidrNetwork.parse("10.1.2.3").prefixLength);
        assertEquals(128, CidrNetwork.parse("fd00::1").prefixLength);
        // A mask whose bits are not contiguous, an octet above 255, a prefix too long for the
        // family, a dotted mask on IPv6 and a malformed IPv6 literal are refused.
        assertNull(CidrNetwork.parse("10.1.2.3/255.0.255.0"));
        assertNull(CidrNetwork.parse("10.1.2.256/24"));
        assertNull(CidrNetwork.parse("10.1.2.3/33"));
        assertNull(CidrNetwork.parse("fd00::1/255.255.0.0"));
        assertNull(CidrNetwork.parse("fd00::1::2/64"));
    }

    @Test
    public void networkClearsHostBits() {
        // /20 keeps the top 4 bits of the third octet. 15 is 00001111, so that octet becomes 0,
        // giving 10.1.0.0.
        assertEquals("10.1.0.0/20", CidrNetwork.parse("10.1.15.255/20").network().toString());
        // /16 keeps only the first group, fd00, and the output prints every group in full, with no
        // :: shortening.
        assertEquals("fd00:0:0:0:0:0:0:0/16", CidrNetwork.parse("fd00:1::5/16").network().toString());
        // A zero-length prefix clears every bit.
        assertEquals("0.0.0.0/0", CidrNetwork.parse("8.8.8.8/0").network().toString());
    }
}
