package com.velsatix.shaniatwainsongs;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, 7.html at the root of the stream's address. Its body
 * holds "current listeners,status,peak,max,unique listeners,bitrate,song title"; the title may
 * itself hold commas. A page that cannot be read or parsed has nothing to show.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlFetchTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(params[0]), "/7.html");
            connection = open(page);
            // Shoutcast serves the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return TrackMetadata.empty();
            return parse(read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        String text = Html.fromHtml(body.find() ? body.group(1) : html).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) return TrackMetadata.empty();
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.setStreamTitle(fields[6]);
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
