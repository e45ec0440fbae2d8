package com.zalletia.belnenex.tvremote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The TV's app list, its reply to GETAPPINFOSEVNET, and the last one received, kept for the
 * next visit to the same TV. Packet layout, big-endian:
 * <pre>
 * bytes 0-3   ASCII "APPS"
 * bytes 4-7   int32 total packet length, these 12 header bytes included
 * bytes 8-11  int32 app count
 * then per app: int32 type, then packageName (UTF-8), name (UTF-8) and icon (PNG bytes, may be
 * empty), each as an int32 length followed by that many bytes.
 * </pre>
 */
public class AppListProtocol {

    private static byte[] cachedData;
    private static byte[] cachedHost;

    public final ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

    /** One app on the TV; type 0 can be uninstalled. */
    public static class AppEntry {
        public String packageName;
        public String name;
        public byte[] icon;
        public int type;
    }

    /** The total length announced by the packet at offset; Integer.MAX_VALUE until 8 bytes are there. */
    public static int getPacketLength(byte[] buf, int offset) {
        if (buf.length - offset < 8) {
            return Integer.MAX_VALUE;
        }
        return ByteBuffer.wrap(buf, offset + 4, 4).getInt();
    }

    /** Whether data is an app-list packet held whole. */
    public static boolean isValid(byte[] data) {
        return data.length >= 12 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("APPS")
                && getPacketLength(data, 0) >= 12 && getPacketLength(data, 0) <= data.length;
    }

    /** Replaces apps with the entries of a valid packet. */
    public void parse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 8, data.length - 8);
        apps.clear();
        for (int n = buffer.getInt(); n > 0; n--) {
            AppEntry app = new AppEntry();
            app.type = buffer.getInt();
            app.packageName = new String(field(buffer), StandardCharsets.UTF_8);
            app.name = new String(field(buffer), StandardCharsets.UTF_8);
            app.icon = field(buffer);
            apps.add(app);
        }
    }

    private static byte[] field(ByteBuffer buffer) {
        byte[] field = new byte[buffer.getInt()];
        buffer.get(field);
        return field;
    }

    public static synchronized void saveData(byte[] data) {
        cachedData = data;
    }

    public static synchronized byte[] getCachedData() {
        return cachedData;
    }

    /** The address of the TV that sent the cached packet. */
    public static synchronized void saveHost(byte[] host) {
        cachedHost = host;
    }

    public static synchronized byte[] getCachedHost() {
        return cachedHost;
    }

    public static synchronized void clearCache() {
        cachedData = null;
        cachedHost = null;
    }
}
