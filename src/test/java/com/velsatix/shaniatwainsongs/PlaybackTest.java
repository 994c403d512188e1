/*
 * Drives the player screen as a user would and checks both AudioService and the views it updates.
 * Host launches Audio235126 with AudioService bound to the same object Host.service returns, so
 * the service field and the screen share one player. Each action is followed by Host.run so
 * started intents, tasks and looper messages finish before asserting, and with every track 3000 ms
 * long from Host the total time reads 0:03.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Audio235126 activity;
    private AudioService service;

    @Before
    public void start() {
        // Launching first creates and binds the AudioService object, so the next line gets that
        // same object rather than a new one.
        activity = Host.launch().get();
        service = Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /**
     * The list gets a fixed 480x800 layout because RecyclerView makes view holders only after
     * layout; without it findViewHolderForAdapterPosition returns null and the click fails.
     */
    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run();
    }

    /**
     * idleFor runs the main-looper messages due within the span, such as progress updates, and
     * Host.run then handles any service starts or tasks they caused.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    @Test
    public void tapPlaysTrackAndTimeFollows() {
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseHoldsAndBlinksThenPlayResumes() {
        tapRow(0);
        elapse(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int held = service.getPosition();
        // Half a second into the pause the current time is hidden as part of its blink, and the
        // position must stay within 100 ms of where it was held.
        elapse(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        elapse(1000);
        assertEquals(held, service.getPosition(), 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(held, service.getPosition(), 100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void menuStopResetsControls() {
        tapRow(0);
        elapse(1000);
        // clickMenuItem does not go through Host, so Host.run is called by hand before checking.
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevChangeTrackOrMoveSelection() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentTitle());
        // On another list the buttons move this screen's selection only.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.id = "other";
        service.setPlaylist(other.build());
        Playlist ours = Audio235126_PlaylistManager.getCurrentPlaylist();
        // Worked through: the screen's list moves from index 0 to 1 and back to 0, while the
        // service keeps playing Tone A.
        click(R.id.next);
        assertEquals(1, ours.currentIndex());
        assertEquals("Tone A", service.getCurrentTitle());
        click(R.id.prev);
        assertEquals(0, ours.currentIndex());
    }

    @Test
    public void onlyUserDragSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // setProgress from code reports fromUser false and must not seek, so the position stays
        // near 0; the listener call with fromUser true and 1500 moves it to about 1500 ms, shown
        // as 0:01.
        seekBar.setProgress(2000);
        Host.run();
        assertEquals(0, service.getPosition(), 100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.run();
        assertEquals(1500, service.getPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        tapRow(1);
        // 3100 ms passes the 3000 ms end, so completion fires: repeat off moves Tone B to Tone C,
        // ONE_TRACK stays on Tone C playing, ALL_TRACKS wraps Tone C to Tone A, and repeat off on
        // the last row ends Stopped.
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("Tone C", service.getCurrentTitle());
        click(R.id.indicator_repeat); // ONE_TRACK
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("Tone C", service.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.indicator_repeat); // ALL_TRACKS
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals("Tone A", service.getCurrentTitle());
        click(R.id.indicator_repeat); // OFF
        tapRow(2);
        elapse(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void soundboardActions() throws Exception {
        // The soundboard gets its intents through onStartCommand directly, not through Host, so
        // Host's destroy-after-stopSelf handling never runs and the same object stays under test.
        SoundboardService board = Host.service(SoundboardService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(board);
        builder.setTracks(new String[]{"tone_a.ogg"}, new String[]{"Tone A"}, new String[]{""}, new String[]{"asset"});
        board.setPlaylist(builder.build());
        String prefix = "com.velsatix.shaniatwainsongs.soundboard.action.";
        // PLAY_IF_PAUSED does nothing from Stopped, a second PLAY after one second restarts at 0,
        // an unknown action leaves playback as it was, and PAUSE_IF_PLAYING twice stays Paused.
        board.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 1);
        assertEquals(AudioService.PlaybackState.Stopped, board.getPlaybackState());
        board.onStartCommand(new Intent(prefix + "PLAY"), 0, 2);
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        board.onStartCommand(new Intent(prefix + "PLAY"), 0, 3);
        Host.run();
        assertEquals(0, board.getPosition(), 100);
        board.onStartCommand(new Intent(prefix + "UNKNOWN"), 0, 4);
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        board.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 5);
        assertEquals(AudioService.PlaybackState.Paused, board.getPlaybackState());
        board.onStartCommand(new Intent(prefix + "PAUSE_IF_PLAYING"), 0, 6);
        assertEquals(AudioService.PlaybackState.Paused, board.getPlaybackState());
        board.onStartCommand(new Intent(prefix + "PLAY_IF_PAUSED"), 0, 7);
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
        // A real temporary file path passed as EXTRA_URL becomes the current item's uri and starts
        // playing.
        java.io.File file = java.io.File.createTempFile("tone", ".ogg");
        Intent url = new Intent(prefix + "URL").putExtra(AudioService.EXTRA_URL, file.getPath());
        board.onStartCommand(url, 0, 8);
        Host.run();
        assertEquals(file.getPath(), board.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
    }
}
