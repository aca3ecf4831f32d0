/*
 * Drives each of the two screens through a fresh AndroidHost and checks the playlist manager's
 * jobs by what they broadcast and what they leave behind. listen builds the host and registers a
 * local receiver for the manager's five broadcasts, so it must run before launch or startService
 * for that screen. Saved files are written with savedJson and writeSavedFile before launch and
 * read back with saved. rows lays out the list and reads its titles. host.run() lets the queued
 * service work finish before the asserts.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL as the two screens start them, told by the
 * managers' local broadcasts and by the rows the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerJobsTest {
    /**
     * Action and extra names are all built from this prefix, and prefix(screen) inserts the
     * screen's simple name so that each screen's manager has its own action names.
     */
    private static final String PACKAGE = "com.mivorio.didikempotdoryambyar.ilyasmusik.";
    /**
     * Extra keys carry no screen name: listen reads STATUS under it, and the EXPAND and LOAD
     * intents put their resource ids and FILENAME under it.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio602584.class, Audio602586.class);

    /**
     * Replaced by every listen call; all helpers below read host.app, so listen has to come first
     * in each loop pass.
     */
    private AndroidHost host;
    /**
     * Entries keep the order the receiver got them in; listen clears it, and tests that want only
     * later broadcasts clear it again.
     */
    private final List<String> heard = new ArrayList<>();

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** Records each broadcast of the screen's manager as NAME or NAME:STATUS, for a new host. */
    private void listen(Class<?> screen) {
        host = new AndroidHost();
        heard.clear();
        IntentFilter filter = filter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix(screen) + "broadcast." + name);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so prefix + "broadcast.PLAYLIST_SAVED" is
                // recorded as PLAYLIST_SAVED whichever screen sent it.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // A broadcast without STATUS is recorded as its bare name; a NOT_LOADED broadcast
                // with status NOT_FOUND becomes PLAYLIST_NOT_LOADED:NOT_FOUND, the form the tests
                // compare against.
                heard.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static String prefix(Class<?> screen) {
        // For Audio602584 this gives PACKAGE + "Audio602584.PlaylistManager.", to which the tests
        // append "action." or "broadcast." and a name.
        return PACKAGE + screen.getSimpleName() + ".PlaylistManager.";
    }

    private File savedFile(Class<?> screen) {
        // Each screen has its own file, such as Audio602584_playlist.json, under getFilesDir().
        return new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
    }

    private Playlist saved(Class<?> screen) throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Only the name is passed to load, the same name savedFile places under getFilesDir().
        file.load(host.app, savedFile(screen).getName());
        return file.toPlaylist(host.app);
    }

    private void writeSavedFile(Class<?> screen, String json) throws IOException {
        try (FileOutputStream out = new FileOutputStream(savedFile(screen))) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /**
     * Builds the JSON the manager reads: a header timestamp, and a playlist whose id and className
     * are both the screen's full class name, with one asset track per title. For the titles A and
     * B the array is {A, A.mp3, asset},{B, B.mp3, asset}; with no titles it is empty. Titles go in
     * unescaped, so they must not contain quotes.
     */
    private static String savedJson(Class<?> screen, long timestamp, String... titles) {
        StringBuilder tracks = new StringBuilder();
        for (String title : titles)
            tracks.append(tracks.length() == 0 ? "" : ",").append("{\"title\":\"").append(title)
                    .append("\",\"uri\":\"").append(title).append(".mp3\",\"type\":\"asset\"}");
        return "{\"header\":{\"timestamp\":" + timestamp + "},\"playlist\":{\"id\":\"" + screen.getName()
                + "\",\"className\":\"" + screen.getName() + "\",\"tracks\":[" + tracks + "]}}";
    }

    /** The titles in the screen's rows, as laid out. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A fixed 480 by 1600 layout makes the RecyclerView create its child rows; getChildCount
        // only counts rows that were laid out, so rows beyond that height would not be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void screenOpensWithBundledRowsExpandedAndSavedWhenNoFileIsSaved() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            listen(screen);
            // With no saved file, the expected order is: not loaded with NOT_FOUND, the bundled
            // tracks expanded, then saved.
            Activity shown = host.launch(screen, new Intent()).get();

            assertEquals(screen.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows(shown));
            // The save that follows the expansion holds the three bundled tracks, the first at
            // track_1.mp3, under the screen's class name.
            Playlist file = saved(screen);
            assertEquals(3, file.size());
            assertEquals("track_1.mp3", file.getUriAt(0));
            assertEquals(screen.getName(), file.className);
        }
    }

    @Test
    public void freshSavedFileIsLoadedAndShown() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            listen(screen);
            // One minute old, which is inside the window that the unusable-file test shows to be
            // fresh.
            writeSavedFile(screen, savedJson(screen, System.currentTimeMillis() - 60000, "Saved A", "Saved B"));
            List<String> loaded = new ArrayList<>();
            // A second receiver reads PLAYLIST_ID, which must equal the id that savedJson wrote.
            register(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loaded.add(intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
                }
            }, filter(prefix(screen) + "broadcast.PLAYLIST_LOADED"));
            Activity shown = host.launch(screen, new Intent()).get();

            // The screen writes the loaded playlist straight back.
            assertEquals(screen.getSimpleName(), Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            assertEquals(Arrays.asList(screen.getName()), loaded);
            assertEquals(Arrays.asList("Saved A", "Saved B"), rows(shown));
            // The write-back keeps the two saved tracks rather than replacing them with the three
            // bundled ones.
            assertEquals(2, saved(screen).size());
        }
    }

    @Test
    public void unusableSavedFileIsNotLoadedAndTheScreenExpands() throws IOException {
        long now = System.currentTimeMillis();
        for (Class<? extends Activity> screen : SCREENS) {
            // Twenty-five hours in the past and one hour in the future are both STALE, and JSON
            // cut off after the header key gives ERROR_LOADING; every case falls back to the three
            // bundled rows.
            String[][] cases = {
                    {"STALE", savedJson(screen, now - 25 * 3600000L, "Old")},
                    {"STALE", savedJson(screen, now + 3600000L, "Future")},
                    {"ERROR_LOADING", "{\"header\":"}};
            for (String[] unusable : cases) {
                // listen runs for each case, so heard holds only this launch's broadcasts.
                listen(screen);
                writeSavedFile(screen, unusable[1]);
                Activity shown = host.launch(screen, new Intent()).get();

                assertEquals(screen.getSimpleName() + " " + unusable[1],
                        Arrays.asList("PLAYLIST_NOT_LOADED:" + unusable[0], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
                assertEquals(Arrays.asList("Tone 1", "Tone 2", "Tone 3"), rows(shown));
                assertEquals(3, saved(screen).size());
            }
        }
    }

    @Test
    public void stoppingTheScreenSavesItsPlaylist() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            listen(screen);
            ActivityController<? extends Activity> controller = host.launch(screen, new Intent());
            // The delete also shows that launch wrote the file; after it and the cleared heard,
            // the file and the PLAYLIST_SAVED checked below can only come from the stop.
            assertTrue(savedFile(screen).delete());
            heard.clear();
            // pause comes before stop, as the lifecycle requires; host.run then lets the queued
            // save finish.
            controller.pause().stop();
            host.run();

            assertEquals(screen.getSimpleName(), Arrays.asList("PLAYLIST_SAVED"), heard);
            // Tone 3 in the third row shows that the screen's bundled playlist was what got
            // written.
            assertEquals("Tone 3", saved(screen).getItem(2).title);
        }
    }

    @Test
    public void expandedPlaylistReachesThePlayerWaitingForIt() {
        for (Class<? extends Activity> screen : SCREENS) {
            listen(screen);
            // Seeded as the screen's refresh seeds it: no tracks yet.
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(screen.getName(), screen.getSimpleName());
            // The seed has the screen's id and class name but no tracks; the two managers expose
            // differently named static setters for it.
            seed.className = screen.getName();
            boolean first = screen == Audio602584.class;
            if (first)
                Audio602584_PlaylistManager.setLoadedPlaylist(seed.build());
            else
                Audio602586_PlaylistManager.setCurrentPlaylist(seed.build());
            // Carries the screen's four track resource arrays and goes into a PendingIntent, so
            // the player can start the expansion itself.
            Intent expand = new Intent(prefix(screen) + "action.EXPAND", null, host.app,
                    first ? Audio602584_PlaylistManager.class : Audio602586_PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", first ? R.array.Audio602584_track_files : R.array.Audio602586_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", first ? R.array.Audio602584_track_titles : R.array.Audio602586_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", first ? R.array.Audio602584_track_descriptions : R.array.Audio602586_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", first ? R.array.Audio602584_track_types : R.array.Audio602586_track_types);
            // Asks the player for index 2 of a playlist that still has no tracks; three tracks
            // with Tone 3 current afterwards means the index held through the expansion.
            host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, screen.getName())
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 0, expand, 0)));
            host.run();

            Playlist playing = host.service(AudioService.class).getPlaylist();
            assertEquals(screen.getSimpleName(), 3, playing.size());
            assertEquals("Tone 3", playing.getItem(playing.getCurrentIndex()).title);
        }
    }

    @Test
    public void cancelArrivingWhileAJobIsQueuedEndsItAsCancelled() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            listen(screen);
            host.launch(screen, new Intent());
            // Each screen's jobs go to its own manager class.
            Class<?> manager = screen == Audio602584.class ? Audio602584_PlaylistManager.class : Audio602586_PlaylistManager.class;
            for (String job : new String[] {"LOAD", "EXPAND"}) {
                heard.clear();
                // Both jobs carry the same FILENAME; EXPAND gets no resource arrays here.
                Intent queued = new Intent(prefix(screen) + "action." + job, null, host.app, manager)
                        .putExtra(EXTRA + "FILENAME", savedFile(screen).getName());
                host.app.startService(queued);
                // CANCEL is started before host.run, so it arrives while the job is still queued.
                host.app.startService(new Intent(prefix(screen) + "action.CANCEL", null, host.app, manager));
                host.run();

                // The single ERROR broadcast names the cancelled job: CANCELLED_LOADING for LOAD
                // and CANCELLED_EXPANDING for EXPAND.
                String status = job.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING";
                assertEquals(screen.getSimpleName() + " " + job, Arrays.asList("ERROR:" + status), heard);
                // The status is also kept under STATUS in the preferences named PACKAGE + simple
                // name + ".PlaylistManager".
                assertEquals(status, host.app.getSharedPreferences(PACKAGE + screen.getSimpleName() + ".PlaylistManager", 0)
                        .getString("STATUS", null));
            }
        }
    }
}
