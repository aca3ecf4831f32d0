/*
 * Opens each screen class from screens() and works it as a user would. tapRow clicks a recycler
 * row, click presses a view by id, and menu fires a toolbar options item; each then calls
 * host.run(). Assertions read the real AudioService, the screen's views and the preferences file
 * together, so they hold only once screen and service agree. screen is not final because
 * autoPlayTrackExtraStartsThatTrack first opens the other screen. open() replaces controller and
 * activity on every call.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The player bar and options menu jobs, on each screen, through the screen's own code and the
 * real AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackJobsTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio602584.class}, {Audio602586.class}});
    }

    private Class<? extends MivorioActivity> screen;
    private final AndroidHost host = new AndroidHost();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    public PlaybackJobsTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    private void open(Intent intent) {
        controller = host.launch(screen, intent);
        activity = controller.get();
    }

    private void tapRow(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // tapped rows must be bound after launch.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private Menu options() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        // Flags 0 run the item's action as if the user had chosen it.
        options().performIdentifierAction(id, 0);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertPlaying(String title, int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        // The total-time view must read 0:02 for every index these tests play.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private String pref(String key) {
        // The same preferences name is read whichever screen class is open.
        return activity.getSharedPreferences("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappedRowPlays() {
        open(new Intent());
        tapRow(1);
        assertPlaying("Tone 2", 1);
    }

    @Test
    public void playerBarAndMenuControlPlayback() {
        open(new Intent());
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        // After 500 ms in pause, the current-time view is hidden, as part of its blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("the time blinks while paused", shown(R.id.time_current));
        click(R.id.play);
        assertPlaying("Tone 1", 0);
        assertTrue(shown(R.id.time_current));
        click(R.id.next);
        assertPlaying("Tone 2", 1);
        click(R.id.prev);
        assertPlaying("Tone 1", 0);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() {
        open(new Intent());
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. The service moves to 1500 ms, which
        // the view shows in whole seconds: 1500 / 1000 = 1, giving "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndApplied() {
        open(new Intent());
        // One click on each indicator gives SHUFFLE and ONE_TRACK. Both are stored in preferences
        // and applied to the service.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu items set the modes directly, whatever the current state, and store them the
        // same way.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void refreshSpinsAndReexpands() {
        open(new Intent());
        Playlist before = service.getPlaylist();
        MenuItem refresh = options().findItem(R.id.refresh);
        // The refresh action view stays expanded until host.run() completes the refresh. By then
        // the service holds a new playlist object and the list shows three rows.
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, service.getPlaylist());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsListeningTo() {
        open(new Intent());
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowShareSendsItsTrack() {
        open(new Intent());
        // Row 2's share entry sends its own track even though nothing is playing.
        TrackInfoJobsTest.choose(activity, TrackInfoJobsTest.entry(activity, 2, R.string.audio_context_menu_share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrack() {
        open(new Intent());
        menu(R.id.goto_current_track);
        // Nothing plays after open, so going to the current track shows a toast instead.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() {
        // The player was left paused on the other screen's playlist.
        Class<? extends MivorioActivity> shown = screen;
        // The other screen plays and pauses its row 0 and is stopped. This screen then opens with
        // AutoPlayTrack 2, which must switch to that track and play it.
        screen = (screen == Audio602584.class) ? Audio602586.class : Audio602584.class;
        open(new Intent());
        tapRow(0);
        click(R.id.pause);
        controller.pause().stop();
        screen = shown;
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying("Tone 3", 2);
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        open(new Intent());
        tapRow(1);
        // recreate() replaces the activity, so controller.get() is read again after host.run().
        // Row 1 must still be playing and marked as activated.
        controller.recreate();
        host.run();
        activity = controller.get();
        assertPlaying("Tone 2", 1);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
    }
}
