/*
 * Lets one device host a room over TCP and advertise it with a UDP beacon, while other devices
 * scan for beacons and connect as clients to exchange text lines. hostStart binds a ServerSocket.
 * Its accept thread wraps each incoming socket in a Peer stored in peers, and a beacon thread
 * broadcasts hostPort and beaconInfo once per second. scanStart listens on BEACON_PORT and reports
 * each parsed beacon, and connect builds the single client Peer. Each Peer runs its own reader and
 * writer threads, and every outcome reaches the caller as a string-named event on the listener.
 */
package com.bravevo.qq;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TCP session manager for same-LAN play. Two roles:
 *
 *   host  : ServerSocket + accept thread + one reader/writer pair per peer,
 *           plus a UDP beacon so other devices on the same network can
 *           discover the room; each peer has its own write queue so
 *           concurrent sends don't interleave lines.
 *   client: one Socket with a reader/writer pair.
 *
 * All events are delivered through Listener.onEvent from background threads.
 *
 * Wire format: newline-delimited UTF-8 lines.
 */
public class NetManager {

    /** UDP port for room beacons — both ends agree on this. */
    public static final int BEACON_PORT = 47771;
    /** Magic prefix so we don't pick up unrelated UDP broadcasts on the LAN. */
    public static final String MAGIC = "QQKIDS1";

    // ---- callback bridge -------------------------------------------------

    public interface Listener {
        void onEvent(String event, Object... args);
    }

    /**
     * Invoked from the accept, scan, connect, reader and writer threads, and also from whichever
     * thread calls Peer.close (hostStop, hostKick, disconnect), so handlers must tolerate
     * concurrent calls.
     */
    private final Listener listener;

    // ---- HOST side state -------------------------------------------------

    private volatile boolean hosting = false;
    private ServerSocket server;
    /** Connected peers by id. */
    private final ConcurrentHashMap<Integer, Peer> peers = new ConcurrentHashMap<>();
    /**
     * Host peer ids start at 1 and are not reset by hostStart, so ids from an earlier session are
     * never reused; the client Peer always uses 0.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Volatile so a hostUpdate value is picked up by the beacon thread on its next pass without
     * locking.
     */
    private volatile String beaconInfo = "";
    private volatile int hostPort = 0;
    private volatile boolean scanning = false;
    /**
     * Published by the scan thread once bound, so scanStop can close it and end a blocked receive.
     */
    private volatile DatagramSocket scanSock;
    /**
     * Set by the connect thread, cleared by disconnect or by the Peer's own close.
     */
    private volatile Peer client;              // CLIENT side: single peer
    /**
     * Bumped by each disconnect, which connect and shutdown also call, so a pending connect attempt
     * that a later call superseded closes its socket and fires no event.
     */
    private volatile int connectGen;

    public NetManager(Listener l) {
        this.listener = l;
    }

    // ====================================================================
    // HOST
    // ====================================================================

    /** Try `basePort`, `basePort+1`, … basePort+9. Returns bound port or -1. */
    public synchronized int hostStart(int basePort, String info) {
        // Fully close any old server before binding the next one.
        hostStop();
        // Null info becomes empty, so the beacon still ends with a separator and scanners read an
        // empty info string.
        this.beaconInfo = info == null ? "" : info;
        ServerSocket s = null;
        // Tries ten consecutive ports: with basePort 5000 and ports 5000 and 5001 taken, the loop
        // binds 5002 and hostStart returns 5002.
        for (int p = basePort; p < basePort + 10; p++) {
            try {
                s = new ServerSocket();
                // Must precede bind so a port still in TIME_WAIT from a closed server can be
                // rebound.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(p));
                this.hostPort = p;
                break;
            } catch (IOException ignored) {
                if (s != null) try { s.close(); } catch (IOException ig) {}
                s = null;
            }
        }
        // All ten binds failed: hosting is still false from hostStop, so no threads start.
        if (s == null) return -1;
        this.server = s;
        this.hosting = true;
        // The accept and beacon threads capture their own server; hostStop closing it makes accept
        // throw, and the closed server ends both loops even when hosting has started again.
        final ServerSocket sk = s;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            while (hosting && !sk.isClosed()) {
                try {
                    Socket sock = sk.accept();
                    sock.setTcpNoDelay(true);
                    sock.setKeepAlive(true);
                    int id = nextId.getAndIncrement();
                    Peer p = new Peer(id, sock, true);
                    // Registered before h_conn and before start, so the listener can hostSend at
                    // once; those lines wait in the queue until the writer starts.
                    peers.put(id, p);
                    listener.onEvent("h_conn", id, sock.getInetAddress().getHostAddress());
                    p.start();
                } catch (IOException e) {
                    // While hosting, a failed accept is skipped and the loop keeps accepting.
                    if (!hosting) break;
                }
            }
        }}, "qq-accept");
        t.setDaemon(true);
        t.start();
        // Single beacon thread — pulse a small datagram once per second.
        Thread bt = new Thread(new Runnable() { @Override public void run() { beaconLoop(sk); } }, "qq-beacon");
        bt.setDaemon(true);
        bt.start();
        return this.hostPort;
    }

    public void hostUpdate(String info) {
        this.beaconInfo = info == null ? "" : info;
    }

    public synchronized void hostStop() {
        // Cleared first so the accept and beacon loops exit instead of retrying after the server
        // closes.
        this.hosting = false;
        if (this.server != null) {
            try { this.server.close(); } catch (IOException ignored) {}
            this.server = null;
        }
        // Iterates a copy because each Peer.close removes itself from peers and fires h_close.
        for (Peer p : new ArrayList<>(peers.values())) p.close();
        peers.clear();
    }

    /**
     * Unknown or already removed ids are ignored.
     */
    public void hostSend(int peerId, String line) {
        Peer p = peers.get(peerId);
        if (p != null) p.send(line);
    }

    /**
     * ConcurrentHashMap iteration tolerates peers joining or leaving during the broadcast.
     */
    public void hostBroadcast(String line) {
        for (Peer p : peers.values()) p.send(line);
    }

    /**
     * Peer.close removes the peer from peers and fires h_close, so no separate cleanup is needed.
     */
    public void hostKick(int peerId) {
        Peer p = peers.get(peerId);
        if (p != null) p.close();
    }

    /**
     * Runs until hosting turns false or its server closes; any exception, such as an interrupted
     * sleep, ends the loop silently and the finally block closes the socket.
     */
    private void beaconLoop(ServerSocket sk) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setBroadcast(true);
            while (hosting && !sk.isClosed()) {
                // Rebuilt each pass so hostUpdate changes appear; port 5002 with info "Room" gives
                // MAGIC|5002|Room.
                String msg = MAGIC + "|" + hostPort + "|" + beaconInfo;
                byte[] buf = msg.getBytes("UTF-8");
                // The broadcast targets are recomputed on every pass, and a send failing on one
                // target does not stop the others.
                for (InetAddress b : broadcastAddrs()) {
                    try {
                        s.send(new DatagramPacket(buf, buf.length, b, BEACON_PORT));
                    } catch (IOException ignored) {}
                }
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {} finally {
            if (s != null) s.close();
        }
    }

    /** Broadcast addresses of every up / non-loopback interface, plus the
        fallback: the system property qq.broadcast, 255.255.255.255 when unset. */
    static List<InetAddress> broadcastAddrs() {
        List<InetAddress> out = new ArrayList<>();
        try {
            out.add(InetAddress.getByName(System.getProperty("qq.broadcast", "255.255.255.255")));
        } catch (Exception ignored) {}
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : Collections.list(en)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress bcast = ia.getBroadcast();
                    // getBroadcast is null for addresses without one, such as IPv6; contains drops
                    // a subnet broadcast already listed.
                    if (bcast != null && !out.contains(bcast)) out.add(bcast);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ====================================================================
    // SCAN — listens for beacons on the LAN
    // ====================================================================

    public synchronized void scanStart() {
        // A second scanStart while scanning does nothing, so at most one scan thread runs.
        if (scanning) return;
        scanning = true;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            DatagramSocket s = null;
            try {
                // setReuseAddress(true) must run before bind(), so the socket
                // is created unbound and bound manually.
                s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(BEACON_PORT));
                // The 800 ms timeout lets the loop recheck scanning even when no beacon arrives.
                s.setSoTimeout(800);
                scanSock = s;
                // One buffer serves every packet; each datagram is decoded to a String before the
                // next receive overwrites it.
                byte[] buf = new byte[8192];
                while (scanning) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                    } catch (SocketTimeoutException ste) {
                        continue;
                    }
                    String txt = new String(p.getData(), 0, p.getLength(), "UTF-8");
                    if (!txt.startsWith(MAGIC + "|")) continue;
                    // c1 is the separator after the port; for MAGIC|5002|Room A the port text is
                    // 5002 and info is Room A, and any later '|' stays in info.
                    int c1 = txt.indexOf('|', MAGIC.length() + 1);
                    if (c1 < 0) continue;
                    int port = -1;
                    // A non-numeric port discards the datagram.
                    try { port = Integer.parseInt(txt.substring(MAGIC.length() + 1, c1)); }
                    catch (NumberFormatException ig) { continue; }
                    String info = txt.substring(c1 + 1);
                    // Fires for every beacon, roughly once per second per host and target, so the
                    // caller sees repeats of the same room.
                    listener.onEvent("s_room", p.getAddress().getHostAddress(), port, info);
                }
            } catch (Exception e) {
                // Errors after scanStop, including the one caused by closing scanSock, are not
                // reported.
                if (scanning) listener.onEvent("s_err", String.valueOf(e.getMessage()));
            } finally {
                if (s != null) s.close();
            }
        }}, "qq-scan");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void scanStop() {
        scanning = false;
        DatagramSocket s = scanSock;
        scanSock = null;
        // Closing the socket ends a pending receive at once instead of waiting for the timeout.
        if (s != null) s.close();
    }

    // ====================================================================
    // CLIENT
    // ====================================================================

    public synchronized void connect(final String ip, final int port) {
        // Closes any previous client first, which fires c_close for it.
        disconnect();
        final int gen = connectGen;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            try {
                Socket s = new Socket();
                // Fails with c_err if the host does not accept within 5000 ms.
                s.connect(new InetSocketAddress(ip, port), 5000);
                s.setTcpNoDelay(true);
                s.setKeepAlive(true);
                Peer p = new Peer(0, s, false);
                // Assigned before c_open so clientSend works from inside the listener, unless a
                // later connect, disconnect or shutdown has superseded this attempt.
                synchronized (NetManager.this) {
                    if (gen != connectGen) { s.close(); return; }
                    client = p;
                }
                listener.onEvent("c_open", ip);
                p.start();
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                if (gen == connectGen) listener.onEvent("c_err", String.valueOf(e.getMessage()));
            }
        }}, "qq-connect");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Lines sent while not connected are dropped.
     */
    public void clientSend(String line) {
        Peer p = client;
        if (p != null) p.send(line);
    }

    public synchronized void disconnect() {
        // client is cleared before close, so close's own check finds nothing to clear; close still
        // fires c_close.
        connectGen++;
        Peer p = client;
        client = null;
        if (p != null) p.close();
    }

    // ====================================================================
    // SHUTDOWN — scan, host and client
    // ====================================================================

    public void shutdown() {
        // Each step works on its own state, so the scan, host and client parts stop independently.
        scanStop();
        hostStop();
        disconnect();
    }

    /** Comma-separated IPv4 addresses this device currently has.

        Order: the first `wlan` / `ap` / `swlan` address comes first, then
        the full list. */
    public static String localIps() {
        // Collects every IPv4 address of up, non-loopback interfaces, comma-separated in
        // enumeration order.
        StringBuilder out = new StringBuilder();
        String firstWlan = null;
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : Collections.list(ifs)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) continue;
                    if (a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    String name = ni.getName();
                    // Only the first matching interface address is kept; later matches appear only
                    // in the full list.
                    if (firstWlan == null &&
                        (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))) {
                        firstWlan = ip;
                    }
                    if (out.length() > 0) out.append(',');
                    out.append(ip);
                }
            }
        } catch (Exception ignored) {}
        // Put the wlan/hotspot address we identified first.
        if (firstWlan != null) {
            String s = firstWlan;
            // The chosen address is prepended and also remains in the full list: with wlan address
            // A and another address B enumerated first, the result is A,B,A.
            if (out.length() > 0) s += "," + out;
            return s;
        }
        return out.toString();
    }

    // ====================================================================
    // INTERNAL: Peer (single socket reader/writer pair)
    // ====================================================================

    private class Peer {
        /**
         * 0 for the client; host peers use ids from nextId.
         */
        final int id;
        final Socket sock;
        /**
         * Selects between h_ and c_ events and between peers removal and clearing client.
         */
        final boolean hostSide;
        /**
         * Unbounded, so send never blocks; the writer thread is its only consumer.
         */
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Guards close so cleanup and the close event happen once.
         */
        final AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * writeThread is kept so close can interrupt its blocking take.
         */
        Thread readThread, writeThread;

        Peer(int id, Socket sock, boolean hostSide) {
            this.id = id; this.sock = sock; this.hostSide = hostSide;
        }

        void start() {
            readThread = new Thread(new Runnable() { @Override public void run() {
                try {
                    BufferedReader br = new BufferedReader(
                        new InputStreamReader(sock.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Blank lines are skipped, never delivered.
                        if (line.isEmpty()) continue;
                        if (hostSide) listener.onEvent("h_msg", id, line);
                        else listener.onEvent("c_msg", line);
                    }
                } catch (IOException ignored) {
                }
                // End of stream or a read error closes the peer; the writer's later close call is
                // then a no-op.
                close();
            }}, "qq-read-" + id);
            writeThread = new Thread(new Runnable() { @Override public void run() {
                try {
                    Writer w = new BufferedWriter(
                        new OutputStreamWriter(sock.getOutputStream(), "UTF-8"));
                    String line;
                    while (!closed.get()) {
                        // Blocks until a line arrives; the interrupt from close makes it throw and
                        // ends the thread.
                        line = queue.take();
                        w.write(line); w.write('\n');
                        // Flush only once the queue is drained, once per burst.
                        if (queue.isEmpty()) w.flush();
                    }
                } catch (Exception ignored) {
                }
                // A write failure also closes the peer, which closes the socket and stops the
                // reader.
                close();
            }}, "qq-write-" + id);
            readThread.setDaemon(true);
            writeThread.setDaemon(true);
            readThread.start();
            writeThread.start();
        }

        void send(String line) {
            // Lines sent after close are dropped; offer on the unbounded queue always succeeds.
            if (closed.get()) return;
            queue.offer(line);
        }

        void close() {
            // Only the first caller, reader, writer or outside thread, passes this check.
            if (!closed.compareAndSet(false, true)) return;
            // Closing the socket makes the reader's blocked readLine fail, ending that thread.
            try { sock.close(); } catch (IOException ignored) {}
            if (writeThread != null) writeThread.interrupt();
            if (hostSide) {
                peers.remove(id);
                listener.onEvent("h_close", id);
            } else {
                // Clears client only if it is still this peer, so a newer connection set by
                // connect is kept.
                if (client == this) client = null;
                listener.onEvent("c_close");
            }
        }
    }
}
