package com.zalletia.escreen.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Splits one JPEG frame into datagrams of exactly 1450 bytes for the TV's UDP port 48689. Each
 * datagram starts with a 32-byte big-endian header:
 * <pre>
 *  0 int32 flags          4 int64 time          12 int32 frame count   16 int32 rotation
 * 20 int32 JPEG length   24 int16 packet index  26 int16 packet total  28 int32 payload length
 * </pre>
 * then up to 1418 bytes of the JPEG; the rest is zero. The TV joins the packets of one frame count.
 */
public class FramePacketizer {
    public static final int PACKET_SIZE = 1450;
    public static final int HEADER_SIZE = 32;
    public static final int MAX_PAYLOAD = PACKET_SIZE - HEADER_SIZE;
    private PacketListener listener;

    public interface PacketListener {
        void onPacket(byte[] data);
    }

    public void setListener(PacketListener listener) {
        this.listener = listener;
    }

    /**
     * Builds each datagram of the frame in buffer (at least 1450 bytes) and hands it to the
     * listener, which must use it before returning.
     */
    public void packetize(int flags, long time, long count, int rotation, byte[] buffer, byte[] jpeg) {
        int total = (jpeg.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD;
        ByteBuffer out = ByteBuffer.wrap(buffer);
        for (int i = 0; i < total; i++) {
            int offset = i * MAX_PAYLOAD;
            int length = Math.min(MAX_PAYLOAD, jpeg.length - offset);
            Arrays.fill(buffer, 0, PACKET_SIZE, (byte) 0);
            out.clear();
            out.putInt(flags).putLong(time).putInt((int) count).putInt(rotation).putInt(jpeg.length)
                    .putShort((short) i).putShort((short) total).putInt(length).put(jpeg, offset, length);
            if (listener != null)
                listener.onPacket(buffer);
        }
    }
}
