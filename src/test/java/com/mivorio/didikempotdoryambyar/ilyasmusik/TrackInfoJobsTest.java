/*
 * Runs every test once for each screen class, opening that row's track-info dialog through its
 * context menu. The context menu is built by hand, and the choice is handed to the screen the way
 * Android would hand it. Each lookup is expected to show a ProgressDialog first and the info
 * dialog once host.run() has worked off the queued task. Tags of a bundled track are fed to
 * Robolectric's ShadowMediaMetadataRetriever. A live row points at a StreamServerStub, and a
 * stream that fails is expected to be kept in the saved state under "LastBad7Html" so that it is
 * not looked up again.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info dialog of each screen, opened from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * The {0} name labels each run with the screen class it tests.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is the single argument passed to the constructor.
        return Arrays.asList(new Object[][]{{Audio602584.class}, {Audio602586.class}});
    }

    private final Class<? extends Activity> screenClass;
    /**
     * JUnit builds a new instance for every test, so each test gets its own AndroidHost.
     */
    private final AndroidHost host = new AndroidHost();

    public TrackInfoJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /** The entry of that title in the menu a long press on the row builds. */
    static MenuItem entry(Activity screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // findViewByPosition gives null for a row that is not laid out, so the row must be on
        // screen once the screen has launched.
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are matched against the string resource, and the first match wins. When
            // nothing matches, the method returns null and choose would pass that null on.
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        }
        return null;
    }

    /** Picks the entry as the context menu hands a choice to the screen. */
    static void choose(Activity screen, MenuItem entry) {
        // For FEATURE_CONTEXT_MENU, Activity.onMenuItemSelected forwards the item to
        // onContextItemSelected, as a real long-press choice would.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, entry);
    }

    /** Saves a playlist of the screen, a bundled track then the live stream at url, and opens the screen. */
    static <T extends Activity> ActivityController<T> launchWithStream(AndroidHost host, Class<T> screen, String url)
            throws IOException {
        String name = screen.getSimpleName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.getName(), name);
        // For Audio602584, substring(5) drops "Audio", so the folder is
        // "Audio602584/playlist_1043795_781143_602584".
        builder.folder = name + "/playlist_1043795_781143_" + name.substring(5);
        builder.className = screen.getName();
        // The four arrays are read index by index, one entry per row. The live test expects
        // "Radio" and "Live" as row 1's title and description.
        builder.addTracks(new String[]{"track_1.mp3", url}, new String[]{"Tone 1", "Radio"},
                new String[]{"Bundled", "Live"}, new String[]{"asset", "live"});
        // The playlist is written before the launch so that the screen, as it starts, reads the
        // bundled row 0 and the live row 1 from it.
        new Playlist.PlaylistFile(builder.build()).save(host.app, name + "_playlist.json");
        return host.launch(screen, new Intent());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field that is GONE or INVISIBLE gives null, so assertNull means the field is hidden,
        // not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String lastBadHtml(ActivityController<?> controller) {
        Bundle state = new Bundle();
        // This runs the screen's onSaveInstanceState; the tests expect the url of the failed
        // stream under this key.
        controller.saveInstanceState(state);
        return state.getString("LastBad7Html");
    }

    @Test
    public void assetInfoShowsItsTagsAndDescription() throws Exception {
        Activity screen = host.launch(screenClass, new Intent()).get();
        // Asset descriptors all come from one file, so the tags are keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        String name = screenClass.getSimpleName();
        // The asset path is built the same way as the folder in launchWithStream, so it names the
        // file behind row 0.
        AssetFileDescriptor file = screen.getAssets().openFd(name + "/playlist_1043795_781143_" + name.substring(5) + "/track_1.mp3");
        // Through the transform, this source is keyed "apk@" plus the offset, matching the key the
        // screen's own retriever should get for the same asset.
        DataSource track = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_YEAR, "2024");

        choose(screen, entry(screen, 0, R.string.audio_context_menu_track_info));
        // Only the wait dialog is up so far; the lookup itself waits in the host until run().
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Audio602586 keeps the playlist's title where Audio602584 shows the tagged one.
        assertEquals(screenClass == Audio602584.class ? "Tagged tone" : "Tone 1", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Bundled test tone 1 of playlist " + name.substring(5), text(info, R.id.description_text));
        // A bundled track has no stream figures, so that field stays hidden.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void assetLookupGoesOnAfterRecreation() {
        ActivityController<? extends Activity> controller = host.launch(screenClass, new Intent());
        Activity screen = controller.get();
        choose(screen, entry(screen, 0, R.string.audio_context_menu_track_info));
        // The lookup is still queued when the screen is destroyed and built again.
        controller.recreate();
        // Android shows the progress dialog again, which prepares it, while the new screen
        // still waits for its playlist.
        controller.get().showDialog(3);
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // No tags were added in this test, so the playlist's own title is expected.
        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Bundled test tone 1 of playlist " + screenClass.getSimpleName().substring(5),
                text(info, R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsTheServersFigures() throws Exception {
        // Title "Test FM", at most 5 listeners, and port 0 for any free port.
        StreamServerStub server = new StreamServerStub("Test FM", 5, 0);
        try {
            Activity screen = launchWithStream(host, screenClass, server.getStreamUrl()).get();
            choose(screen, entry(screen, 1, R.string.audio_context_menu_track_info));
            host.run();

            Dialog info = ShadowDialog.getLatestDialog();
            // The playlist title is expected, then a blank line, then the title the server
            // reports.
            assertEquals("Radio\n\nTest FM", text(info, R.id.title_text));
            // The counts are 0 because only the status page was read, never the stream itself. The
            // maximum of 5 comes from the constructor, and the bitrate from the stub's 8000 * 8 /
            // 1000 = 64.
            assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 5\nBitrate: 64 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals("Live", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailingStreamIsRememberedAndNotAskedAgain() throws Exception {
        StreamServerStub server = new StreamServerStub("Gone FM", 5, 0);
        // Stopping before use leaves a url with nobody listening. getLocalPort still gives the
        // port it was bound to, even after close.
        server.stop();
        String url = server.getStreamUrl();
        ActivityController<? extends Activity> controller = launchWithStream(host, screenClass, url);
        Activity screen = controller.get();
        choose(screen, entry(screen, 1, R.string.audio_context_menu_track_info));
        // Choosing the entry only queues the lookup; nothing has run yet.
        assertTrue(host.tasks.hasQueuedTasks());
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The remembered value is the stream's url itself.
        assertEquals(url, lastBadHtml(controller));

        info.dismiss();
        choose(screen, entry(screen, 1, R.string.audio_context_menu_track_info));
        // The url is remembered as bad, so the second choice queues no lookup.
        assertFalse(host.tasks.hasQueuedTasks());
        // Idling the main looper runs whatever the screen posted, which must be enough to show the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheWaitStopsTheLookup() throws Exception {
        StreamServerStub server = new StreamServerStub("Gone FM", 5, 0);
        server.stop();
        ActivityController<? extends Activity> controller = launchWithStream(host, screenClass, server.getStreamUrl());
        Activity screen = controller.get();
        choose(screen, entry(screen, 1, R.string.audio_context_menu_track_info));
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait is cancelled while the lookup is still queued.
        wait.cancel();
        host.run();

        // No newer dialog appeared, so no info dialog followed the cancelled wait.
        assertSame(wait, ShadowDialog.getLatestDialog());
        // Had the lookup run, the unreachable stream would have been remembered.
        assertNull(lastBadHtml(controller));
    }
}
