/*
 * Robolectric tests that take a fresh Audio235126 from Host.launch before each test and drive its
 * toolbar, indicator buttons, rows and context menus. Each test checks what an action leaves
 * behind: toasts, saved PLAYLIST_MODE and REPEAT_MODE values, icons, checked menu items and share
 * intents. The static helpers row and contextMenu lay the list out and build a row's menu the way
 * a long press would, so single rows can be reached. toolbarMenu rebuilds the options menu before
 * checked states are read. The expected titles and counts assume a three-track list that starts
 * with Tone A.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio235126Test {
    private Audio235126 activity;

    @Before
    public void start() {
        activity = Host.launch().get();
    }

    /**
     * The list has no size until it is measured and laid out, and findViewHolderForAdapterPosition
     * only finds attached holders, so the layout pass must come before the lookup.
     */
    static View row(Audio235126 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu of a row, as a long press builds it. */
    static ContextMenu contextMenu(Audio235126 activity, int position) {
        // createContextMenu fills this builder through the listeners the row carries, giving the
        // same entries a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    private String prefs(String key) {
        // Reads what the activity saved in the AudioActivity preferences file; null when the key
        // was never written.
        return activity.getSharedPreferences("com.velsatix.shaniatwainsongs.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private Menu toolbarMenu() {
        // Checked states come from a fresh menu preparation, so the menu is invalidated and
        // Host.run is called before the toolbar's menu is read.
        activity.invalidateOptionsMenu();
        Host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void startShowsTitleListAndPlayButton() {
        assertEquals("Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(activity, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleButtonAndMenuToggleMode() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The initial tint is kept so the second click can be shown to restore it exactly.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // Menu choices set the mode without a toast, so the count taken here must not grow after
        // clickMenuItem.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndMenuSets() {
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Icons are compared by the resource id they were created from.
        int offIcon = shadowOf(repeat.getDrawable()).getCreatedFromResId();
        // Each click steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with its own toast and icon
        // at every step.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(offIcon, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Menu items jump straight to a mode, whatever the current one is.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTrackOrScreen() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share text names the screen title, Songs.
        assertEquals("Listening to Songs", sharedText());
        // Tapping row 1 makes Tone B current, and Host.run is called before sharing so the share
        // sees that change.
        row(activity, 1).performClick();
        Host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone B", sharedText());
        ContextMenu menu = contextMenu(activity, 2);
        // Share is the last context-menu entry, so this shares row 2's track even though Tone B is
        // the current one.
        activity.onContextItemSelected(menu.getItem(menu.size() - 1));
        assertEquals("Listening to Tone C", sharedText());
    }

    @Test
    public void gotoCurrentTrackToastsAndContextMenuOffersOptions() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With no track started, goto current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        ContextMenu menu = contextMenu(activity, 0);
        String[] expected = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], menu.getItem(i).getTitle().toString());
        // With phone type NONE the same row's menu must lose exactly one of the five entries.
        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(expected.length - 1, contextMenu(activity, 0).size());
    }
}
