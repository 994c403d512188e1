/*
 * Robolectric tests for the "Track info" context-menu action of Audio235126. Each test
 * long-presses a playlist row and picks the option, lets the host run, and then inspects the
 * dialog that replaces the progress dialog. A local HttpServer answers the first track's URI with
 * set headers and bodies, so bundled, remote ICY and live status-page sources can be checked
 * without a network. The static menu, choose and pick helpers are package-private. A fresh
 * activity and server are made before every test, and the server is stopped after it, so paths
 * registered by serve never clash between tests.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Audio235126's TRACK_INFO_PROGRESS; Robolectric's removeDialog forgets a dialog without dismissing it. */
    private static final int PROGRESS = 3;
    private ActivityController<Audio235126> controller;
    private Audio235126 activity;
    private HttpServer server;

    @Before
    public void start() throws IOException {
        controller = Host.launch();
        activity = controller.get();
        // Port 0 lets the system choose a free port, which serve reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Long-presses the row: the context menu it opens. */
    static AlertDialog menu(Audio235126 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout. Without measuring and laying it
        // out at a fixed 480x800 size, findViewHolderForAdapterPosition would return null and the
        // long click would fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the menu option with that label; the host is not run. */
    static void choose(AlertDialog menu, String label) {
        ListAdapter options = menu.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            // Every item whose text matches is clicked, not just the first one, and a label with
            // no match clicks nothing.
            if (label.equals(options.getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
    }

    static void pick(Audio235126 activity, int position, String label) {
        choose(menu(activity, position), label);
    }

    /** Points the first track at the server's path, answered with that reply. */
    private void serve(AudioItem.TrackType type, String path, String context, int status,
                            String[] headers, byte[] body) {
        server.createContext(context, exchange -> {
            // icy-metaint is sent only when the request carries Icy-MetaData: 1, so the
            // remote-title test passes only if the client asks for inline metadata.
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            // headers holds name and value pairs at even and odd indexes, so its length must be
            // even.
            for (int i = 0; i < headers.length; i += 2) {
                if (icy || !headers[i].equals("icy-metaint")) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // An empty body is declared with length 0, which HttpServer treats as a chunked reply
            // of unknown length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The playlist field is private to the activity, so it is read by reflection. Only item 0
        // is repointed, and path may differ from context, as in the live-stream test.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(0);
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        item.trackType = type;
    }

    /**
     * Returns the most recent dialog, which is the info dialog once the task has finished during
     * Host.run.
     */
    private Dialog trackInfo() {
        pick(activity, 0, "Track info");
        Host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() {
        pick(activity, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        // A null lookup shows that the progress id was removed, not merely hidden.
        assertEquals(null, shadowOf(activity).getDialogById(PROGRESS));
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A 440 Hz tone, 3 seconds", text(info, R.id.description_text));
        assertTrue(shown(info, R.id.description_heading));
        // A bundled track has no artist, album, year or stream data, so every one of these views
        // must be hidden.
        for (int id : new int[]{R.id.artist_heading, R.id.album_text, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertFalse(shown(info, id));
        }
    }

    @Test
    public void remoteItemShowsStreamTitleUnderTitle() {
        // With icy-metaint 8 the layout is eight audio bytes, then a length byte of 2, meaning 2 ×
        // 16 = 32 metadata bytes starting at index 9.
        byte[] block = new byte[8 + 1 + 32];
        block[8] = 2;
        byte[] meta = "StreamTitle='Don't Stop';".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(meta, 0, block, 9, meta.length);
        serve(AudioItem.TrackType.REMOTE, "/song.mp3", "/song.mp3", 200,
                new String[]{"icy-br", "128", "icy-metaint", "8"}, block);
        Dialog info = trackInfo();
        // The stream title is appended to the track title after a blank line, and the apostrophe
        // inside the quoted value survives parsing.
        assertEquals("Tone A\n\nDon't Stop", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void liveStreamShowsStatusSection() {
        // The track URI is /;stream.mp3 but only /7.html is answered, so the status must be read
        // from that page on the same host. Per the assertions the fields map to listeners 5,
        // status 1 as online, peak 20, maximum 100, unique 4 and bitrate 128. The song title
        // follows, and its own comma is kept while &amp; is decoded.
        serve(AudioItem.TrackType.LIVE_STREAM, "/;stream.mp3", "/7.html", 200, new String[0],
                "<html><head><title>x</title></head><body>5,1,20,100,4,128,Artist - Song, Live &amp; Loud</body></html>"
                        .getBytes(StandardCharsets.UTF_8));
        Dialog info = trackInfo();
        assertEquals("Tone A\n\nArtist - Song, Live & Loud", text(info, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 20\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void unreadableOrPlainSourcesShowNoStatusSection() {
        // A 404 from the status page must leave the title alone and hide the section.
        serve(AudioItem.TrackType.LIVE_STREAM, "/live", "/7.html", 404, new String[0], new byte[0]);
        Dialog info = trackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
        info.dismiss();

        // Sixty-four zero bytes with no icy headers give a stream that has no metadata to show.
        serve(AudioItem.TrackType.REMOTE, "/plain.mp3", "/plain.mp3", 200, new String[0], new byte[64]);
        info = trackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancelStopsTaskAndUnopenableFileClosesProgress() {
        serve(AudioItem.TrackType.REMOTE, "/song.mp3", "/song.mp3", 200, new String[]{"icy-br", "128"}, new byte[0]);
        pick(activity, 0, "Track info");
        // The task is captured before cancelling so that its state can be checked afterwards.
        TrackInfoTask<?> task = activity.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.run();
        assertTrue(task.isCancelled());
        assertEquals(null, shadowOf(activity).getDialogById(PROGRESS));
        // No info dialog follows the cancel, because the latest dialog is still the cancelled
        // progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);

        AudioItem item = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(1);
        // A name that cannot be opened must still close the progress dialog without showing info.
        item.uri = "missing.ogg";
        pick(activity, 1, "Track info");
        progress = ShadowDialog.getLatestDialog();
        Host.run();
        assertEquals(null, shadowOf(activity).getDialogById(PROGRESS));
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void rotationShowsInfoAgain() {
        trackInfo();
        // After recreation the info dialog is expected to reappear with the same content once the
        // host runs again.
        controller.recreate();
        Host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A 440 Hz tone, 3 seconds", text(info, R.id.description_text));
    }
}
