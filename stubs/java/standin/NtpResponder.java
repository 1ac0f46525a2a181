/*
 * Stand-in for an NTP time server (what NtpClient asks on UDP port 123): answers each 48-byte client
 * packet in server mode, copying the client's transmit timestamp into the originate field and stamping
 * receive and transmit times from this machine's clock plus a configurable offset.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NtpResponder {
    private static final long EPOCH_1900 = 2208988800L;
    private final DatagramSocket socket;
    /** Added to this machine's clock in every answer; tests may change it while running. */
    public volatile long offsetMillis;

    private NtpResponder(DatagramSocket socket, long offsetMillis) {
        this.socket = socket;
        this.offsetMillis = offsetMillis;
    }

    /** Listens on localhost:port; every answer is the local clock plus offsetMillis. */
    public static NtpResponder start(int port, long offsetMillis) throws Exception {
        NtpResponder r = new NtpResponder(
                new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)), offsetMillis);
        Thread t = new Thread(r::serve, "ntp-responder");
        t.setDaemon(true);
        t.start();
        return r;
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                long received = System.currentTimeMillis() + offsetMillis;
                System.arraycopy(buf, 40, buf, 24, 8);
                buf[0] = 0x24; // LI 0, version 4, mode 4 (server)
                buf[1] = 1;    // stratum 1
                write(buf, 32, received);
                write(buf, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(buf, buf.length, p.getSocketAddress()));
                System.out.println("[ntp] answered " + p.getSocketAddress() + " offset " + offsetMillis + " ms");
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("[ntp] " + e);
                }
            }
        }
    }

    private static void write(byte[] buf, int at, long millis) {
        long seconds = millis / 1000 + EPOCH_1900;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (seconds >> (24 - 8 * i));
            buf[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    /** Args: [port (123)] [offset ms (0)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        long offset = args.length > 1 ? Long.parseLong(args[1]) : 0;
        start(port, offset);
        System.out.println("[ntp] listening on localhost:" + port + " udp, offset " + offset + " ms");
        Thread.currentThread().join();
    }
}
