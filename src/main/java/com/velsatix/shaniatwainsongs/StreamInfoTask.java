package com.velsatix.shaniatwainsongs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Asks a remote address for its stream metadata: the icy-* reply headers and, when the server
 * interleaves metadata (icy-metaint), the StreamTitle of the first metadata block. A server
 * that sends no icy-* header has nothing to show.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = open(new URL(params[0]));
            connection.setRequestProperty("Icy-MetaData", "1");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return TrackMetadata.empty();
            String bitrate = connection.getHeaderField("icy-br");
            String metaint = connection.getHeaderField("icy-metaint");
            if (bitrate == null && metaint == null && connection.getHeaderField("icy-name") == null) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.online = 1;
            metadata.bitrate = leadingInt(bitrate);
            int interval = leadingInt(metaint);
            if (interval > 0) {
                metadata.setStreamTitle(readStreamTitle(new DataInputStream(connection.getInputStream()), interval));
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Skips the first interval of audio, then reads the metadata block that follows: one length
     * byte counting 16-byte units, then text such as "StreamTitle='...';StreamUrl='...';".
     */
    static String readStreamTitle(DataInputStream in, int interval) throws IOException {
        in.readFully(new byte[interval]);
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        String text = new String(block, Charset.forName("UTF-8"));
        int start = text.indexOf("StreamTitle='");
        if (start < 0) return "";
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        if (end < 0) end = Math.max(start, text.lastIndexOf('\''));
        return text.substring(start, end);
    }

    /**
     * The number a header value starts with ("128" or "128,128"); 0 when there is none.
     */
    static int leadingInt(String value) {
        if (value == null) return 0;
        int i = 0;
        String s = value.trim();
        while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
        return i > 0 ? Integer.parseInt(s.substring(0, i)) : 0;
    }
}
