/*
 * Checks the track menu's three set-as-default options from choice to result: the tone copied into
 * the matching public directory, its MediaStore row flagged for one sound type, the default sound
 * pointed at it, and a RINGTONE_SET broadcast. Each test starts from a launched screen with
 * storage mounted, storage permission granted and the WRITE_SETTINGS app op allowed, then takes
 * one away to walk the detour it causes: the settings screen, a permission request, or a toast.
 */
package com.velsatix.shaniatwainsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.database.Cursor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SET = "com.velsatix.shaniatwainsongs.SetRingtoneService.RINGTONE_SET";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Audio235126 activity;
    private Application app;

    @Before
    public void start() {
        activity = Host.launch().get();
        app = Host.app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED is the refused
     * state.
     */
    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Row 1 is the track the asserts below expect as Tone B.
     */
    private void pick(String label) {
        TrackInfoTest.pick(activity, 1, label);
        Host.run();
    }

    /**
     * Presses OK on the newest dialog, which is a support-library AlertDialog.
     */
    private void clickOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
    }

    /**
     * Gives null while that default sound has never been set.
     */
    private Uri soundOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void eachOptionSetsPressedTrackAsThatDefault() throws IOException {
        // The four arrays line up by index: option i sets default type i, copies into directory i
        // and sets only flag i, so each pass expects 1 in column i and 0 in the other two.
        String[] labels = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long size;
        // The copied file must have the asset's full length, read here from its descriptor.
        try (AssetFileDescriptor asset = app.getAssets().openFd("tone_b.ogg")) {
            size = asset.getLength();
        }
        for (int i = 0; i < 3; i++) {
            pick(labels[i]);
            try (Cursor row = app.getContentResolver().query(soundOf(types[i]), null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Tone B", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int j = 0; j < 3; j++) assertEquals(i == j ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[j])));
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(dirs[i], file.getParentFile().getName());
                assertEquals(size, file.length());
            }
        }
        // One broadcast per option, three in all.
        assertEquals(3, Host.broadcasts(SET).size());
    }

    @Test
    public void withoutWriteSettingsGoesToSettingsScreenFirst() {
        // Without the app op, OK leads to the write-settings screen with request code 50;
        // RESULT_OK after allowing it finishes the job, while RESULT_CANCELED leaves the
        // notification default unset.
        canWriteSettings(false);
        pick("Set as alarm sound");
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.run();
        assertEquals(1, Host.broadcasts(SET).size());

        canWriteSettings(false);
        pick("Set as notification sound");
        clickOk();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.run();
        assertNull(soundOf(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStoragePermissionAsksFirst() {
        // With rationale requested, the explanation dialog comes first and OK sends request code
        // 2; a grant then completes the setting.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        pick("Set as notification sound");
        clickOk();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();
        assertEquals(1, Host.broadcasts(SET).size());

        // Without rationale the request goes out directly with code 3; a denial and an empty
        // result both leave the alarm unset.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            pick("Set as alarm sound");
            assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(3, STORAGE, answer);
            Host.run();
        }
        assertNull(soundOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void checksEndInToastsAndFailedCopyInError() {
        // Unmounted storage ends the choice in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick("Set as ringtone");
        assertEquals("Cannot set the ringtone: external storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu is opened before the phone type becomes NONE, and the toast then comes from
        // choosing the ringtone option.
        AlertDialog menu = TrackInfoTest.menu(activity, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.choose(menu, "Set as ringtone");
        assertEquals("This device cannot make phone calls, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());

        // The activity's private playlist field is read by reflection so item 1 can be changed in
        // place: as a live stream it is refused with a toast, and as an asset with a missing file
        // the copy fails, sending the ERROR broadcast and leaving the alarm unset.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(activity, "playlist")).itemAt(1);
        item.trackType = AudioItem.TrackType.LIVE_STREAM;
        pick("Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        item.trackType = AudioItem.TrackType.ASSET;
        item.uri = "missing.ogg";
        pick("Set as alarm sound");
        assertEquals(1, Host.broadcasts("com.velsatix.shaniatwainsongs.SetRingtoneService.ERROR").size());
        assertNull(soundOf(RingtoneManager.TYPE_ALARM));
    }
}
