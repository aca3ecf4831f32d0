/*
 * Drives the real AudioService with start intents and the main looper's clock, then checks its
 * playback state, track title and position. playlist() puts a new playlist on the service. send()
 * starts the service with an action and a track index, then calls host.run(). play() advances the
 * main looper by a time span so tracks reach their end. Each test sets a playlist before its first
 * send(), and it reads state only after the helper that changed it has returned.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules AudioService follows at the end of a track, at the first track and when a track
 * can't be played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final AndroidHost host = new AndroidHost();
    private final AudioService service = host.service(AudioService.class);

    /**
     * Titles and files are the same strings, so title assertions can name the file. The last two
     * track arrays are left null, where CacheJobsTest.open passes URIs and types.
     */
    private void playlist(Playlist.RepeatMode mode, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
        builder.folder = "Audio602584/playlist_1043795_781143_602584";
        builder.repeatMode = mode;
        service.setPlaylist(builder.addTracks(files, files, null, null).build());
    }

    /**
     * Actions that take no track index, such as ACTION_PREVIOUS, are sent with -1.
     */
    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.run();
    }

    private void play(Duration time) {
        // idleFor runs every main-looper task that falls due within the span, so one full
        // TRACK_MILLIS takes the current track to its end.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.run();
    }

    private void assertPlaying(String title, int position) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getTrackTitle());
        assertEquals(position, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // Each play(track) below ends exactly one track.
        Duration track = Duration.ofMillis(AndroidHost.TRACK_MILLIS);
        playlist(Playlist.RepeatMode.OFF, "track_1.mp3", "track_2.mp3");
        send(AudioService.ACTION_PLAY, 0);
        // With OFF, the end of track 1 moves to track 2 at position 0; the end of track 2, the
        // last track, stops playback instead of going round.
        play(track);
        assertPlaying("track_2.mp3", 0);
        play(track);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // ONE_TRACK restarts index 1 from 0 when it ends, instead of stopping as OFF did.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(AudioService.ACTION_PLAY, 1);
        play(track);
        assertPlaying("track_2.mp3", 0);

        // ALL_TRACKS goes from the last index back to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(track);
        assertPlaying("track_1.mp3", 0);
        // A track played to its end starts from its start the next time.
        play(track);
        assertEquals(0, host.service(AudioCacheService.class).getItem("track_1.mp3").progress);
    }

    @Test
    public void previousAtFirstTrackPlaysItAgainOrGoesRound() {
        playlist(Playlist.RepeatMode.OFF, "track_1.mp3", "track_2.mp3");
        send(AudioService.ACTION_PLAY, 0);
        // Half a second into the first track, PREVIOUS under OFF rewinds that track to 0 rather
        // than moving or stopping.
        play(Duration.ofMillis(500));
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying("track_1.mp3", 0);

        // Under ALL_TRACKS, PREVIOUS at index 0 goes round to the last track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.ACTION_PREVIOUS, -1);
        assertPlaying("track_2.mp3", 0);
    }

    @Test
    public void unplayableTrackIsReportedAndSkipped() {
        // Collects the message of every error broadcast, in order, across both halves of the test.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
        // A filter must list every category a broadcast carries, so CATEGORY_DEFAULT is added for
        // the error broadcasts to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);

        playlist(Playlist.RepeatMode.OFF, "missing.mp3", "track_1.mp3");
        send(AudioService.ACTION_PLAY, 0);
        // A failed track gives exactly one error and playback moves on to the next playable track.
        assertEquals(List.of("Unable to play missing.mp3"), errors);
        assertPlaying("track_1.mp3", 0);

        // When every track fails, playback stops instead of going round for ever.
        playlist(Playlist.RepeatMode.ALL_TRACKS, "missing.mp3", "gone.mp3");
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The first half gave one error. The all-failing list adds one error each for missing.mp3
        // and gone.mp3, giving 3, so each track is tried once before playback stops.
        assertEquals(3, errors.size());
    }
}
