/*
 * Checks Audio235126_PlaylistManager, which takes started intents and answers with a stored status
 * and broadcasts, then the order and repeat rules of Playlist and the parceling of AudioItem. send
 * runs each request through Host so the worker finishes before the status is read. The first test
 * walks one saved file through fresh, stale and unreadable states in order, so each step builds on
 * the last.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.os.Parcel;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.velsatix.shaniatwainsongs.";
    private static final String MANAGER = PREFIX + "Audio235126.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    private static final String FILE = "Audio235126_playlist.json";

    /**
     * The explicit component lets Host.deliver find the manager class from the intent; the status
     * returned is the one the manager stored, read back once the worker is idle.
     */
    private static PlaylistStatus send(String action, Intent extras) {
        Intent intent = new Intent(MANAGER + "action." + action, null, Host.app(), Audio235126_PlaylistManager.class);
        Host.app().startService(intent.putExtras(extras));
        Host.run();
        return Audio235126_PlaylistManager.readStatus(Host.app());
    }

    /**
     * maxAge is in milliseconds; a saved list older than it gives STALE instead of loading.
     */
    private static Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Takes the newest broadcast with the action; it throws if none was sent, which also fails the
     * test.
     */
    private static String lastStatus(String broadcast) {
        List<Intent> sent = Host.broadcasts(MANAGER + "broadcast." + broadcast);
        return sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void managerExpandsSavesLoadsAndReportsStatus() throws Exception {
        // With no current playlist a save fails, and with no file written yet a load finds
        // nothing.
        Audio235126_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        assertEquals(PlaylistStatus.NOT_FOUND, send("LOAD", load(1000)));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.id = "list";
        Audio235126_PlaylistManager.setCurrentPlaylist(builder.build());
        // Expanding fills the list from the four resource arrays and, with SAVE_AFTER_EXPANDING,
        // saves it as well, so the final status is SAVED with one expanded and one saved
        // broadcast.
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio235126_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio235126_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio235126_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio235126_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(PlaylistStatus.SAVED, send("EXPAND", expand));
        assertEquals(1, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(1, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_SAVED").size());
        Playlist expanded = Audio235126_PlaylistManager.getCurrentPlaylist();
        assertEquals("Tone C", expanded.itemAt(2).title);

        // Loaded right after saving, inside the 1000 ms limit, the file gives a new Playlist
        // object that matches the saved one and has equal items and order.
        assertEquals(PlaylistStatus.FRESH, send("LOAD", load(1000)));
        Playlist loaded = Audio235126_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded && loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.order, loaded.order);

        // Five milliseconds of Robolectric clock make the saved list older than the 1 ms limit.
        SystemClock.sleep(5);
        assertEquals(PlaylistStatus.STALE, send("LOAD", load(1)));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        // A file holding only an opening brace cannot be read as a list and is reported as
        // ERROR_LOADING.
        try (OutputStream out = Host.app().openFileOutput(FILE, 0)) {
            out.write('{');
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, send("LOAD", load(0)));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // Cancel is sent first and the load then runs on the test thread through onHandleIntent,
        // so the load sees the cancel and stops with CANCELLED_LOADING.
        Audio235126_PlaylistManager manager = Host.service(Audio235126_PlaylistManager.class);
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtras(load(0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio235126_PlaylistManager.readStatus(manager));
    }

    @Test
    public void freshStartExpandsAndSavesThenNextStartLoads() {
        // A first launch has no saved file, so the screen asks for an expansion of three tracks
        // and the result is written; the refresh spinner is folded once that is done.
        Audio235126 activity = Host.launch().get();
        assertEquals(3, Audio235126_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(1, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertTrue(activity.getFileStreamPath(FILE).exists());
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        // The second launch finds the file and loads it: one loaded broadcast, and still only the
        // first expanded one.
        Host.launch();
        assertEquals(1, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_LOADED").size());
        assertEquals(1, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
    }

    @Test
    public void refreshShowsSpinnerWhileExpanding() {
        Audio235126 activity = Host.launch().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The spinner shows as soon as refresh is picked, before Host.run, and folds back after
        // the second expansion.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        Host.run();
        assertEquals(2, Host.broadcasts(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    /**
     * Four tracks a to d typed asset, remote, live and asset, so index 2 is the live stream.
     */
    private static Playlist list(Playlist.RepeatMode mode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        String[] names = {"a", "b", "c", "d"};
        builder.setTracks(names, names, names, new String[]{"asset", "remote", "live", "asset"});
        builder.repeatMode = mode;
        return builder.build();
    }

    @Test
    public void orderRules() {
        Playlist shuffled = list(Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(2);
        // Shuffling keeps a permutation of 0 to 3 and current track 2; a manual advance must then
        // succeed unless track 2 was placed last.
        shuffled.shuffle();
        List<Integer> sorted = new ArrayList<>(shuffled.order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        assertEquals(2, shuffled.currentIndex());
        assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL) || shuffled.order.get(3) == 2);

        // With repeat off there is no step past the last track or before the first; ALL_TRACKS
        // wraps 3 to 0 and back to 3; ONE_TRACK repeats track 1 on completion, but a manual step
        // still moves to 2.
        Playlist off = list(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.currentIndex());
        assertTrue(all.previous());
        assertEquals(3, all.currentIndex());
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
        assertTrue(one.currentItem().trackType.isLiveStream());

        // The parcel is rewound to 0 before reading; the copy of remote item 1 equals the original
        // and is cacheable, and itemAt past the end gives null.
        Parcel parcel = Parcel.obtain();
        one.itemAt(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(one.itemAt(1), copy);
        assertTrue(copy.isCacheable());
        assertNull(off.itemAt(4));
    }
}
