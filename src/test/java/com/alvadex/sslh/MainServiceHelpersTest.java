/*
 * Exercises MainService's static helpers and IoUtils.read under plain JUnit, with no Android
 * runtime. The tests cover port probing, choosing a private address clear of the machine's own
 * networks, ordinal labels for tries and reading lines.
 */
package com.alvadex.sslh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import core.IpPrefix;
import io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MainServiceHelpersTest {

    @Test
    public void portIsFreeOnlyWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            // The port is taken while the socket is open, and free again once the try block has
            // closed it.
            assertFalse(MainService.isPortFree(port));
        }
        assertTrue(MainService.isPortFree(port));
    }

    @Test
    public void freePrivateAddressIsOutsideTheLocalNetworks() throws Exception {
        String free = MainService.findFreePrivateAddress();
        // The result is one of four candidates whose subnet, at the length getSubnetPrefixLength
        // gives, holds none of this machine's IPv4 addresses.
        assertTrue(free, Arrays.asList("10.0.0.1", "172.16.0.1", "192.168.0.1", "169.254.1.1").contains(free));
        IpPrefix network = new IpPrefix(free, MainService.getSubnetPrefixLength(free));
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(face.getInetAddresses()))
                if (address instanceof Inet4Address)
                    assertFalse(address.toString(), network.contains(new IpPrefix(address.getHostAddress(), 32)));
        assertEquals(24, MainService.getSubnetPrefixLength("169.254.1.1"));
        assertEquals(0, MainService.getSubnetPrefixLength("10.0.0.2"));
    }

    @Test
    public void ordinalTries() {
        StringBuilder tries = new StringBuilder();
        for (int i : new int[]{1, 2, 3, 4, 11, 12, 13, 21, 112})
            tries.append(MainService.ordinalTry(i)).append(',');
        // 11, 12 and 13 take "th" despite their last digit, 21 takes "st", and 112 ends in 12, so
        // it takes "th".
        assertEquals("1st try,2nd try,3rd try,4th try,11th try,12th try,13th try,21st try,112th try,", tries.toString());
    }

    @Test
    public void linesEndInLfOrCrLf() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("SSH-2.0-a\r\nb\n\nrest".getBytes());
        byte[] buffer = new byte[16];
        // Each read puts one line into the buffer without its LF or CR LF and returns its length:
        // 9, then 1 for "b", then 0 for the empty line, then an IOException because "rest" has no
        // line ending.
        assertEquals("SSH-2.0-a", new String(buffer, 0, IoUtils.read(in, buffer)));
        assertEquals("b", new String(buffer, 0, IoUtils.read(in, buffer)));
        assertEquals(0, IoUtils.read(in, buffer));
        assertThrows(IOException.class, () -> IoUtils.read(in, buffer));
    }
}
