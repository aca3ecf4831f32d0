/*
 * Runs once for each screen and walks the context-menu path to a default sound: the write-settings
 * dialog and settings screen, the storage permission request, then a copy of the row's bundled
 * track in a public folder, recorded in the media store. setUp installs MediaStoreProvider and
 * marks storage mounted. allowWriteSettings and answerStorageRequest play the user's part, and
 * host.run lets the queued work finish. choose, entry and launchWithStream come in through the
 * static import of TrackInfoJobsTest.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static android.media.RingtoneManager.*;
import static com.mivorio.didikempotdoryambyar.ilyasmusik.TrackInfoJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set as ringtone, notification sound or alarm sound, from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Takes the screen list from TrackInfoJobsTest, so both suites run over the same screens.
        return TrackInfoJobsTest.screens();
    }

    /** The media store: keeps the rows it is given and knows each row's type by its MIME_TYPE. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's id is its position plus one: insert returns table/1 for the first row, and
         * getType and row subtract one. Rows are never removed, so the ids stay valid.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(table, rows.size());
        }

        @Override
        public int delete(Uri table, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Matches args[0] against DATA and ignores the selection; every row with that path
                // is blanked in place rather than removed.
                if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, new ContentValues());
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri row) {
            // A blanked row has no MIME_TYPE and gives null.
            return rows.get((int) ContentUris.parseId(row) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }
    }

    private final Class<? extends Activity> screenClass;
    private final AndroidHost host = new AndroidHost();
    private MediaStoreProvider media;
    private Activity screen;

    public RingtoneJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // Registered under the media authority that MediaStore URIs use, so the app's inserts
        // reach this instance.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Storage is mounted by default; one test switches it to removed and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets OPSTR_WRITE_SETTINGS for this uid and package; MODE_ERRORED is the refused state
        // that sends the screen through its dialog.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Android's answer to the screen's storage request: the user allows or refuses. */
    private void answerStorageRequest(boolean granted) {
        // The last request must be for WRITE_EXTERNAL_STORAGE alone; the grant is given before the
        // result is delivered, so a permission check in the callback sees it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (granted)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Asserts the default sound of that type is a copy of the row's bundled track in the folder. */
    private void assertDefaultSoundIsCopy(int type, String folder) throws Exception {
        // The default sound points at a provider row, whose DATA path must be track_1.mp3 in that
        // type's public folder and whose bytes must equal the asset.
        Uri sound = getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(sound);
        File copy = new File(media.row(sound).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), "track_1.mp3"), copy);
        String name = screenClass.getSimpleName();
        // substring(5) drops the first five characters of the screen name, so Audio602584 gives
        // the folder suffix 602584.
        try (InputStream track = host.app.getAssets().open(name + "/playlist_1043795_781143_" + name.substring(5) + "/track_1.mp3")) {
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void ringtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        allowWriteSettings(false);
        // Write settings are refused, so choosing the ringtone entry shows a dialog first.
        screen = host.launch(screenClass, new Intent()).get();
        choose(screen, entry(screen, 0, R.string.audio_context_menu_ringtone));
        host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The dialog's positive button opens ACTION_MANAGE_WRITE_SETTINGS for this package.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

        allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet the steps go on to the storage request, so the screen
        // goes by the permission it now finds and not by the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answerStorageRequest(true);
        host.run();
        assertDefaultSoundIsCopy(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationAndAlarmSoundsOnceBothStepsAreAllowed() throws Exception {
        // Storage is granted before launch and no write-settings refusal is set, so both entries
        // reach the copy with no dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch(screenClass, new Intent()).get();
        choose(screen, entry(screen, 0, R.string.audio_context_menu_notification_sound));
        host.run();
        assertDefaultSoundIsCopy(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        // The same row 0 is used again; the alarm copy goes to the alarms folder and is checked on
        // its own.
        choose(screen, entry(screen, 0, R.string.audio_context_menu_alarm_sound));
        host.run();
        assertDefaultSoundIsCopy(TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    private void clickOnLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    @Test
    public void aRefusedStepSetsNothing() throws Exception {
        allowWriteSettings(false);
        screen = host.launch(screenClass, new Intent()).get();
        MenuItem alarm = entry(screen, 0, R.string.audio_context_menu_alarm_sound);
        choose(screen, alarm);
        host.run();
        // The negative button starts no settings screen.
        clickOnLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Back from the settings screen without the grant.
        choose(screen, alarm);
        host.run();
        clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Coming back without the grant stops before any storage request.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        allowWriteSettings(true);
        choose(screen, alarm);
        // With write settings allowed, the storage request comes at once; refusing it sets no
        // alarm and inserts no media row.
        answerStorageRequest(false);
        host.run();
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void refusedForALiveStreamWithoutStorageAndARingtoneWithoutTelephony() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 holds the live stream, which is refused at once by a toast; row 0 stays a bundled
        // track.
        screen = launchWithStream(host, screenClass, "http://localhost/live").get();
        choose(screen, entry(screen, 1, R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With storage removed the notification entry is refused by a toast before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, entry(screen, 0, R.string.audio_context_menu_notification_sound));
        assertEquals("Cannot set the notification sound: external storage is not available.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taken while the ringtone entry still exists, before the phone type changes.
        MenuItem ringtone = entry(screen, 0, R.string.audio_context_menu_ringtone);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // PHONE_TYPE_NONE leaves the ringtone entry out of a menu opened afterwards.
        assertNull(entry(screen, 0, R.string.audio_context_menu_ringtone));
        // An entry from a menu opened before is refused all the same.
        choose(screen, ringtone);
        assertEquals("A ringtone cannot be set on a Wi-Fi only device.", ShadowToast.getTextOfLatestToast());

        // After all the refusals, running the queued work still inserts no media row.
        host.run();
        assertTrue(media.rows.isEmpty());
    }
}
