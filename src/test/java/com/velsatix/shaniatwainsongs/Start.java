/*
 * Launches the screen through Host, prints the toolbar title and each row's title and description,
 * then plays the first row for one second of looper time and prints the title and times shown.
 */
package com.velsatix.shaniatwainsongs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric, with the host's part done by Host, and prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static String text(Audio235126 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void run() {
        Audio235126 activity = Host.launch().get();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // One row per adapter item, each fetched through Audio235126Test.row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.view.View row = Audio235126Test.row(activity, i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        Audio235126Test.row(activity, 0).performClick();
        Host.run();
        // Host.run after the tap lets the service start; idleFor then moves the main clock one
        // second and the second Host.run handles what that set off, so the printed current time
        // has moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.run();
        System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
    }
}
