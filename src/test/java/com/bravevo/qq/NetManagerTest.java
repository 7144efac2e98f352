/*
 * Integration tests of NetManager through the QQNative bridge, over real sockets on loopback. A
 * host listens on TCP, clients connect, and each side's events come back to the page as _ev calls
 * that Page records. Rooms are found through UDP beacons of the form prefix|port|payload sent to
 * NetManager.BEACON_PORT, which the scan reports as s_room. Each test uses its own port range so a
 * port still closing from one test does not clash with the next.
 */
package com.bravevo.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local addresses, hosting, finding and joining rooms, through the QQNative bridge. The test JVM
 * runs in a network namespace of its own, and the beacon goes to 127.255.255.255 (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    /**
     * Runs a shell command and fails with the command as the message on a non-zero exit status.
     */
    private static void sh(String cmd) throws Exception {
        assertEquals(cmd, 0, new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor());
    }

    @Test
    public void hostAndJoinARoomOnLoopback() throws Exception {
        Page p = new Page();
        int port = p.bridge.hostStart(47800, "room");
        // The first requested port is free, so it is returned unchanged.
        assertEquals(47800, port);
        p.bridge.connect("127.0.0.1", port);
        // The host numbers its first client 1 and reports the client's address.
        p.await("_ev(\"h_conn\",1,\"127.0.0.1\")");
        p.await("_ev(\"c_open\",\"127.0.0.1\")");
        p.bridge.hostSend(1, "to you");
        p.await("_ev(\"c_msg\",\"to you\")");
        p.bridge.clientSend("to host");
        p.await("_ev(\"h_msg\",1,\"to host\")");
        p.bridge.hostBroadcast("to all");
        p.await("_ev(\"c_msg\",\"to all\")");
        // Kicking closes the link on both sides: h_close for the host, c_close for the client.
        p.bridge.hostKick(1);
        p.await("_ev(\"h_close\",1)");
        p.await("_ev(\"c_close\")");
        p.bridge.hostStop();
        // Waiting for the port to close keeps the reconnect below from reaching a lingering
        // accept.
        Page.awaitClosed(port);
        p.bridge.connect("127.0.0.1", port);
        // Only the prefix is matched, because the error text that follows is not fixed.
        p.await("_ev(\"c_err\",");
    }

    @Test
    public void scanFindsTheRoomAndItsUpdates() throws Exception {
        Page p = new Page();
        int port = p.bridge.hostStart(47810, "first");
        p.bridge.scanStart();
        // The scan reports the sender address, the port and the room payload.
        p.await("_ev(\"s_room\",\"127.0.0.1\"," + port + ",\"first\")");
        p.bridge.hostUpdate("{\"name\":\"second\"}");
        // hostUpdate replaces the beacon payload with the raw JSON text, which the scan passes on
        // as a string, hence the escaped quotes.
        p.await("_ev(\"s_room\",\"127.0.0.1\"," + port + ",\"{\\\"name\\\":\\\"second\\\"}\")");
        p.bridge.scanStop();
        p.bridge.hostStop();
    }

    @Test
    public void localIpsPutsTheWlanAddressFirst() throws Exception {
        Page p = new Page();
        sh("ip link add eth1 type veth peer name wlan0 && ip addr add 192.0.2.1/24 dev eth1"
                + " && ip addr add 198.51.100.1/24 dev wlan0 && ip link set eth1 up && ip link set wlan0 up");
        try {
            String ips = p.bridge.localIps();
            assertTrue(ips, ips.startsWith("198.51.100.1,"));
            assertTrue(ips, ips.contains("192.0.2.1"));
        } finally {
            // Deleting eth1 removes its wlan0 peer as well.
            sh("ip link del eth1");
        }
    }

    @Test
    public void hostStartTakesTheNextFreeOfTenPorts() throws Exception {
        Page p = new Page();
        List<ServerSocket> taken = new ArrayList<>();
        try {
            // With all ten ports from 47820 to 47829 taken, hostStart gives up and returns -1.
            for (int port = 47820; port < 47830; port++) taken.add(new ServerSocket(port));
            assertEquals(-1, p.bridge.hostStart(47820, "room"));
            // Freeing index 5 frees 47825, and the upward search from 47820 lands on it.
            taken.remove(5).close();
            assertEquals(47825, p.bridge.hostStart(47820, "room"));
            p.bridge.hostStop();
        } finally {
            for (ServerSocket s : taken) s.close();
        }
    }

    @Test
    public void scanIgnoresForeignAndMalformedBeacons() throws Exception {
        Page p = new Page();
        p.bridge.scanStart();
        // Gives the scan socket time to bind, since beacons sent before that would be lost.
        Thread.sleep(300);
        try (DatagramSocket s = new DatagramSocket()) {
            // The foreign prefix and the non-numeric port must both be dropped. Only the
            // well-formed beacon is reported.
            for (String beacon : new String[] {"OTHER1|5000|foreign", "QQKIDS1|port|malformed",
                                               "QQKIDS1|5000|good"}) {
                byte[] b = beacon.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(),
                        NetManager.BEACON_PORT));
            }
        }
        p.await("_ev(\"s_room\",\"127.0.0.1\",5000,\"good\")");
        // Exactly one s_room call, so neither bad beacon slipped through.
        assertEquals(1, p.js.stream().filter(js -> js.contains("s_room")).count());
        p.bridge.scanStop();
    }

    @Test
    public void blankLinesAreNotDelivered() throws Exception {
        Page p = new Page();
        int port = p.bridge.hostStart(47840, "room");
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // Two empty lines come before hello, and only hello may reach the page.
            out.write("\n\nhello\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            p.await("_ev(\"h_msg\",1,\"hello\")");
        }
        assertFalse(p.js.toString().contains("_ev(\"h_msg\",1,\"\")"));
        p.bridge.hostStop();
    }

    @Test
    public void restartingHostingEndsTheOldAcceptThread() throws Exception {
        // Counts live threads named qq-accept.
        LongSupplier acceptThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("qq-accept")).count();
        long before = acceptThreads.getAsLong();
        Page p = new Page();
        p.bridge.hostStart(47850, "first");
        p.bridge.hostStart(47850, "second");
        Thread.sleep(300);
        // After restarting on the same port, only one accept thread remains beyond those that
        // existed before.
        assertEquals(before + 1, acceptThreads.getAsLong());
        p.bridge.hostStop();
    }

    @Test
    public void aLateConnectionDoesNotReplaceTheNewerOne() throws Exception {
        Page p = new Page();
        int port = p.bridge.hostStart(47860, "room");
        // Backlog 1 with two connections queued: the kernel drops the next SYN, and the client
        // sends it again about a second later.
        try (ServerSocket full = new ServerSocket(47870, 1);
             Socket a = new Socket("127.0.0.1", 47870); Socket b = new Socket("127.0.0.1", 47870)) {
            // This connect stalls against the full backlog while the test moves on.
            p.bridge.connect("127.0.0.1", 47870);
            Thread.sleep(200);
            // Connecting to the real host replaces the stalled attempt.
            p.bridge.connect("127.0.0.1", port);
            p.await("_ev(\"c_open\",\"127.0.0.1\")");
            // Accepting the two queued sockets makes room for the retried SYN from the stalled
            // connect.
            full.accept().close();
            full.accept().close();
            full.setSoTimeout(5000);
            try (Socket late = full.accept()) {
                late.setSoTimeout(5000);
                // Reading -1 shows the client closed the late connection at once instead of
                // adopting it.
                assertEquals(-1, late.getInputStream().read());
            }
            // The live connection is still the one to the host.
            p.bridge.clientSend("still here");
            p.await("_ev(\"h_msg\",1,\"still here\")");
        }
        p.bridge.hostStop();
    }
}
