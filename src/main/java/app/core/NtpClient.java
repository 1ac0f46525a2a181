/*
 * Estimates the offset between the device clock and a time server from one UDP request and reply.
 * syncWithServer writes the send time into a 48-byte packet and receives the reply into the same
 * buffer. It then reads the origin, receive and transmit timestamps and stores their combined
 * offset. getOffset returns that offset, which is 0 before the first success and unchanged by a
 * failed sync.
 */
package app.core;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {
    private long offsetMillis;

    /**
     * Java bytes are signed, so each one with its top bit set is remapped to 0–255 (-1 becomes 127
     * + 128 = 255) before the four are joined big-endian as a long, keeping values of 2^31 and
     * above positive.
     */
    private long readUnsignedInt(byte[] buf, int offset) {
        int b1 = buf[offset];
        int b2 = buf[offset + 1];
        int b3 = buf[offset + 2];
        int b4 = buf[offset + 3];

        if ((b1 & 0x80) == 0x80) {
            b1 = (b1 & 0x7F) + 128;
        }
        if ((b2 & 0x80) == 0x80) {
            b2 = (b2 & 0x7F) + 128;
        }
        if ((b3 & 0x80) == 0x80) {
            b3 = (b3 & 0x7F) + 128;
        }
        if ((b4 & 0x80) == 0x80) {
            b4 = (b4 & 0x7F) + 128;
        }

        long l2 = (long) b2 << 16;
        long l3 = (long) b3 << 8;

        return (long) b1 << 24 | l2 | l3 | b4;
    }

    private long readNtpTimestamp(byte[] buf, int offset) {
        long seconds = readUnsignedInt(buf, offset) - 0x83aa7e80L;
        long fr = readUnsignedInt(buf, offset + 4);

        // The fraction is in units of 1/2^32 second: 0x80000000 gives 2147483648 * 1000 /
        // 4294967296 = 500 ms.
        long milliseconds = fr * 1000L;
        milliseconds /= 0x100000000L;

        return seconds * 1000 + milliseconds;

    }

    private void writeNtpTimestamp(byte[] buf, int offset, long timestamp) {
        long timeSeconds = timestamp / 1000;
        long seconds = timeSeconds + 0x83aa7e80L;
        // This is the inverse of readNtpTimestamp: a 500 ms remainder gives 2147483648. Three
        // fraction bytes are written and the last byte is random.
        long fr = (timestamp - (timeSeconds * 1000)) * 0x100000000L / 1000;

        buf[offset++] = (byte) (seconds >> 24);
        buf[offset++] = (byte) (seconds >> 16);
        buf[offset++] = (byte) (seconds >> 8);
        buf[offset++] = (byte) (seconds >> 0);

        buf[offset++] = (byte) (fr >> 24);
        buf[offset++] = (byte) (fr >> 16);
        buf[offset++] = (byte) (fr >> 8);

        buf[offset] = (byte) (Math.random() * 255.0);

    }

    public long getOffset() {
        return offsetMillis;
    }


    public boolean syncWithServer(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);

            InetAddress address = InetAddress.getByName(host);
            byte[] buf = new byte[0x30];

            DatagramPacket packet = new DatagramPacket(buf, buf.length,
                    address, 0x7b);

            // LI, Version, Mode
            buf[0] = 0x1B;

            long sentTimestamp = System.currentTimeMillis();
            long sentTimestampWithSystemBoot = SystemClock.elapsedRealtime();
            writeNtpTimestamp(buf, 0x28, sentTimestamp);

            socket.send(packet);

            packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            // Adding the elapsed-realtime interval since sending to the send time keeps a
            // wall-clock change during the round trip out of the result.
            long receivedTimestamp = sentTimestamp
                    + (SystemClock.elapsedRealtime() - sentTimestampWithSystemBoot);

            // origin timestamp 客户端发送时间
            long originTime = readNtpTimestamp(buf, 0x18);
            // receive timestamp 服务器端接收时间
            long serverReceiveTime = readNtpTimestamp(buf, 32);
            // transmit timestamp 服务器端返回时间
            long serverTransmitTime = readNtpTimestamp(buf, 40);

            long responseTicks = serverTransmitTime - receivedTimestamp;
            long requestTicks = serverReceiveTime - originTime;

            // Example: origin 1000, server receive 1120, server transmit 1125 and local receive
            // 1050 give (120 + 75) / 2 = 97 ms.
            offsetMillis = (requestTicks + responseTicks) / 2;
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
