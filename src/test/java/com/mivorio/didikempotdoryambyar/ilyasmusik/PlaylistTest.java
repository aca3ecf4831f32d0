/*
 * Checks Playlist alone, with no screen: advance under different repeat modes and triggers,
 * shuffle order, and a save and load through PlaylistFile. Every case starts from the playlist
 * helper, so all tests share the same four tracks and the same short description and type arrays.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mivorio.didikempotdoryambyar.ilyasmusik.Playlist.AdvanceTrigger;
import com.mivorio.didikempotdoryambyar.ilyasmusik.Playlist.RepeatMode;

/** The rules the playlist managers and the players rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(RepeatMode repeatMode, int current) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.repeatMode = repeatMode;
        // Tracks are an asset, a remote file, a live stream and a fourth file that gets neither a
        // description nor a type.
        String[] files = {"track_1.mp3", "https://example.org/2.mp3", "http://example.org:8000/live", "track_4.mp3"};
        // Four files but only three descriptions and three types: the round-trip test reads the
        // fourth track's description as empty and its type from the file.
        Playlist list = builder.addTracks(files, new String[] {"One", "Two", "Three", "Four"},
                new String[] {"1", "2", "3"}, new String[] {"asset", "remote", "live"}).build();
        // Passing -1 leaves no track current.
        list.setCurrentIndex(current);
        return list;
    }

    @Test
    public void advanceFollowsTheRepeatModeAndWhatEndedTheTrack() {
        Playlist off = playlist(RepeatMode.OFF, 3);
        // From the last index, 3, a MANUAL skip wraps to 0 even with repeat OFF.
        assertTrue("a skip at the end goes round", off.advance(AdvanceTrigger.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK from index 1 still moves to 2 on ERROR.
        assertTrue(one.advance(AdvanceTrigger.ERROR));
        assertEquals("a failed track is left", 2, one.getCurrentIndex());

        Playlist fresh = playlist(RepeatMode.OFF, -1);
        assertTrue(fresh.advance(AdvanceTrigger.COMPLETED));
        assertEquals("with none current the first plays", 0, fresh.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysEachTrackOnce() {
        Playlist shuffled = playlist(RepeatMode.OFF, 2);
        shuffled.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // playbackOrder is set first, then shuffle is called.
        shuffled.shuffle();

        assertTrue(shuffled.hasSameTracks(playlist(RepeatMode.OFF, 2)));
        Set<Integer> played = new HashSet<>();
        played.add(shuffled.getCurrentIndex());
        // advance returns false once the shuffled order is used up; four distinct indices,
        // counting the starting one, mean every track played exactly once.
        while (shuffled.advance(AdvanceTrigger.COMPLETED))
            assertTrue("played twice", played.add(shuffled.getCurrentIndex()));
        assertEquals(4, played.size());
    }

    @Test
    public void playlistFileRoundTripKeepsThePlaylist() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = playlist(RepeatMode.ALL_TRACKS, 2);
        list.folder = "Audio602584/playlist_1043795_781143_602584";
        list.className = Audio602584.class.getName();
        list.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Taken before the save, so the stored timestamp must fall between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(list).save(context, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        Playlist read = file.toPlaylist(context);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertTrue("same id, tracks and current track", read.isSameAs(list));
        assertEquals(list.folder, read.folder);
        assertEquals(list.className, read.className);
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, read.playbackOrder);
        // Index 2 was declared "live" and comes back as LIVE_STREAM.
        assertEquals(AudioItem.TrackType.LIVE_STREAM, read.getItem(2).trackType);
        assertEquals("a missing type is told from the file", AudioItem.TrackType.ASSET, read.getItem(3).trackType);
        assertEquals("", read.getItem(3).description);
    }
}
