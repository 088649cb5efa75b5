/*
 * Tests IpUtil's static address arithmetic and membership checks on dotted strings, plus its
 * instance methods on the local machine: ping, running a shell command, and a UDP broadcast
 * answered by an echo thread the test starts itself.
 */
package com.adventnet.sqlone.search.discovery;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;
import org.junit.Test;

public class IpUtilTest {

    @Test
    public void addressArithmetic() {
        // 0xC0A80102 is 192<<24 | 168<<16 | 1<<8 | 2, so each octet takes one byte of the long,
        // highest first.
        assertEquals(0xC0A80102L, IpUtil.getAddrLong("192.168.1.2"));
        assertEquals("192.168.1.2", IpUtil.convertAddr(0xC0A80102L));
        // An octet of 256 does not fit a byte, and the expected result for it is 0.
        assertEquals(0, IpUtil.getAddrLong("1.2.3.256"));
        assertEquals("10.1.0.0", IpUtil.getNetAddr("10.1.2.3", "255.255.0.0"));
        // A /24 mask is expected to give 255 addresses, not 256.
        assertEquals(255, IpUtil.getNumIPs("10.1.2.0", "255.255.255.0"));
        assertEquals("255.255.0.0", IpUtil.getDefaultNetMask("172.16.0.1"));
    }

    @Test
    public void membership() {
        assertTrue(IpUtil.inNet("10.1.2.3", "10.1.0.0", "255.255.0.0"));
        assertFalse(IpUtil.inNet("10.2.0.1", "10.1.0.0", "255.255.0.0"));
        assertTrue(IpUtil.isAddressInRange("10.0.0.5", "10.0.0.1", "10.0.0.5"));
        assertFalse(IpUtil.isAddressInRange("10.0.0.6", "10.0.0.1", "10.0.0.5"));
    }

    @Test
    public void ping() throws Exception {
        assertTrue(new IpUtil().ping("127.0.0.1"));
        // The kernel answers a connection to the broadcast address with "Network is unreachable".
        assertFalse(new IpUtil().ping("255.255.255.255"));
    }

    @Test
    public void dnsName() {
        assertEquals("localhost", IpUtil.getDNSName("127.0.0.1"));
    }

    @Test
    public void executeCommand() throws Exception {
        // The expected output shows "a b" reaching printf as one argument and a newline ending the
        // returned text.
        assertEquals("[a b]\n", new IpUtil().executeCommand("a b", "printf [%s]"));
        try {
            new IpUtil().executeCommand("-n", "echo");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test(timeout = 20000)
    public void performBroadcast() throws Exception {
        // Port 7 is the UDP echo port; the thread returns every datagram it receives, so the
        // broadcast gets an answer from 127.0.0.1.
        final DatagramSocket echo = new DatagramSocket(7);
        Thread t = new Thread() {
            public void run() {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    while (true) {
                        echo.receive(p);
                        echo.send(p);
                    }
                } catch (Exception closed) {
                }
            }
        };
        t.start();
        try {
            List ips = new IpUtil().performBroadcast("127.0.0.0", "255.0.0.0", 200);
            assertTrue(ips.toString(), ips.contains("127.0.0.1"));
            // Counts the process's open descriptors under /proc before a second broadcast; an
            // equal count afterwards means that broadcast released its socket.
            int open = new File("/proc/self/fd").list().length;
            new IpUtil().performBroadcast("127.0.0.0", "255.0.0.0", 10);
            assertEquals("the socket is closed", open, new File("/proc/self/fd").list().length);
        } finally {
            // Closing the socket makes receive throw, which ends the echo thread's loop.
            echo.close();
        }
    }
}
