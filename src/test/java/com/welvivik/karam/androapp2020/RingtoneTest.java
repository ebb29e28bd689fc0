/*
 * Robolectric tests of setting a track as ringtone, notification sound or alarm from the track
 * context menu. open launches the screen in a Host with the chosen storage state, write-settings
 * app op and storage permission. select fires the menu item, where group 1, 2 or 3 picks the kind
 * and the item id picks the track (0, 1, 2 map to track1.wav, track2.wav, track3.wav). confirm and
 * answerStorage give the user's and the system's answers, and each action is followed by host.run
 * before anything is checked. assertSet and assertNothingSet read back the default sound URIs and
 * their media store rows.
 */
package com.welvivik.karam.androapp2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the track context menu sets a track as ringtone, notification sound or alarm through
 * the permission steps and SetRingtoneService. The test answers for the system: write settings
 * (app op), storage permission, storage state, phone type; Robolectric's media provider stores
 * the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio599135 screen;

    /**
     * Storage state, public directory, write-settings mode and permission are all set before
     * launch, so the screen sees them from its first check.
     */
    private void open(String storageState, boolean canWrite, boolean storage) {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(storageState);
        // The public directories are rooted at external storage, and assertSet compares the copy's
        // folder against getExternalStoragePublicDirectory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        writeSettings(canWrite);
        if (storage) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        screen = host.launch().get();
    }

    private void writeSettings(boolean allowed) {
        // MODE_ERRORED stands for refusal. The assertion then confirms that
        // Settings.System.canWrite, which the screen consults, reads the same mode.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    private void select(int group, int index) {
        // The item id is the track index and the group id selects ringtone (1), notification (2)
        // or alarm (3); the screen must claim the item.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.run();
    }

    /** Presses a button of the confirm dialog showing the given message. */
    private void confirm(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message must match the resource, so the wrong dialog fails here before any button is
        // pressed.
        assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.run();
    }

    /** The system's answer to the storage permission request the screen made with this code. */
    private void answerStorage(int code, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code matches the group of the chosen kind in these tests: 1, 2 or 3.
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // The grant state is changed as well as the result reported, so later permission checks by
        // the screen agree with the answer.
        if (granted) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
        screen.onRequestPermissionsResult(code, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        host.run();
    }

    /** The default for the type names a media store row of that kind, a copy of the asset in its folder. */
    private void assertSet(int type, String asset, String folder, String kindColumn) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        assertTrue(host.app.getContentResolver().getType(uri).startsWith("audio/"));
        byte[] expected;
        try (InputStream in = host.app.getAssets().open(asset)) {
            expected = in.readAllBytes();
        }
        try (Cursor row = host.app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, kindColumn }, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // Both paths are normalized so that equivalent forms of the same directory compare
            // equal.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder).toPath().normalize(),
                    copy.toPath().getParent().normalize());
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    private void assertNothingSet() {
        for (int type : new int[] { TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM }) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    private void assertToast(int message, int kind) {
        // kind 0 means the message takes no argument; otherwise the kind's name is formatted into
        // it.
        String text = (kind == 0) ? screen.getString(message) : screen.getString(message, screen.getString(kind));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAfterWriteSettingsScreen() throws Exception {
        // Write settings is refused, so the screen first asks in a dialog and then opens the
        // system settings for this package with request code 50. After the grant and an OK result,
        // track 0 becomes the ringtone.
        open(Environment.MEDIA_MOUNTED, false, true);
        select(1, 0);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        writeSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertSet(TYPE_RINGTONE, "track1.wav", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationAfterStoragePermission() throws Exception {
        // With write settings allowed and no rationale, the storage request goes out with code 2
        // and no dialog, and granting it sets track 1.
        open(Environment.MEDIA_MOUNTED, true, false);
        select(2, 1);
        answerStorage(2, true);
        assertSet(TYPE_NOTIFICATION, "track2.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmAfterStorageRationale() throws Exception {
        open(Environment.MEDIA_MOUNTED, true, false);
        // With a rationale due, a file-save dialog comes before the storage request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(3, 2);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStorage(3, true);
        assertSet(TYPE_ALARM, "track3.wav", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusedWriteSettingsSetsNothing() {
        open(Environment.MEDIA_MOUNTED, false, true);
        select(1, 0);
        // The negative button starts no settings activity. The second request, for a notification,
        // asks again and opens the settings, but a CANCELED result sets nothing.
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        select(2, 0);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null); // returned without granting
        host.run();
        assertNothingSet();
        // granted later in the settings screen, the refused request does not come back
        writeSettings(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertNothingSet();
    }

    @Test
    public void refusedStorageSetsNothing() {
        open(Environment.MEDIA_MOUNTED, true, false);
        select(1, 0);
        // Denied storage sets nothing. The rationale case then refuses at the dialog, so no
        // request with code 3 is pending when an answer arrives.
        answerStorage(1, false);
        assertNothingSet();
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(3, 0);
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
        screen.onRequestPermissionsResult(3, new String[] { WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED }); // a stray answer finds nothing pending
        host.run();
        assertNothingSet();
    }

    @Test
    public void liveStreamGivesToast() {
        open(Environment.MEDIA_MOUNTED, true, true);
        AudioItem live = Audio599135_PlaylistManager.getCurrentPlaylist().getItem(0);
        // The first track of the current playlist is turned into a live stream, which the screen
        // refuses with a toast naming the notification sound.
        live.source = AudioItem.Source.LIVE;
        live.location = "http://127.0.0.1:1/live";
        select(2, 0);
        assertToast(R.string.unable_to_set_live_stream, R.string.notification_sound);
        assertNothingSet();
    }

    @Test
    public void ringtoneWithoutTelephonyGivesToast() throws Exception {
        open(Environment.MEDIA_MOUNTED, true, true);
        // PHONE_TYPE_NONE blocks only the ringtone, with a toast that takes no kind; the same
        // track can still become the notification sound.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertToast(R.string.unable_to_set_ringtone_on_wifi, 0);
        assertNothingSet();
        select(2, 0);
        assertSet(TYPE_NOTIFICATION, "track1.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void unmountedStorageGivesToast() {
        // With storage unmounted, the alarm is refused and the toast names the alarm sound.
        open(Environment.MEDIA_UNMOUNTED, true, true);
        select(3, 0);
        assertToast(R.string.unable_to_set_no_external_storage, R.string.alarm_sound);
        assertNothingSet();
    }
}
