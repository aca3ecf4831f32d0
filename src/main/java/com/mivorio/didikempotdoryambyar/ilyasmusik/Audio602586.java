/*
 * Runs a playlist screen for one fixed set of audio tracks: it lists the tracks in a RecyclerView,
 * drives playback through a bound AudioService, and keeps each row's cache state in step with a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or, when
 * those arrays call for expansion, obtained from Audio602586_PlaylistManager. That manager is sent
 * LOAD, EXPAND and SAVE commands, answers with local broadcasts, and hands the playlist over
 * through its static current-playlist slot. Services are bound and receivers registered in onStart
 * and released in onStop, so the receivers only see broadcasts between those two calls. Shuffle
 * and repeat modes live in shared preferences and are reapplied to each newly loaded playlist. A
 * per-row context menu offers track info, setting a track as a system sound after permission
 * checks, sharing, downloading and playback control.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and is passed as both the
 * row-click and the row-context-menu listener when refreshAdapter builds the PlaylistAdapter, so
 * row taps end up in onItemClick and onItemContextMenu below.
 */
public class Audio602586 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Holds the palette swatch colour once onToolbarSwatchReady receives one that is not white; it
     * is then used as the background of the music controls strip.
     */
    private int toolbarColor;

    /**
     * Listens for the player service's local broadcasts; onStart registers it for five actions and
     * onStop unregisters it. Each broadcast is applied to the transport controls, the title and
     * the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // This check runs before any action is looked at, so while the service plays another
            // screen's playlist even its position, text and error broadcasts are dropped and this
            // screen's controls stay untouched.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.STATE");
                intent.getIntExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name and is turned back into a
                // PlaybackState with valueOf; the switch below then brings the buttons, seek bar,
                // time text and blinker in line with it.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    case Playing:
                        // Playing rereads duration and position from the service and restarts the
                        // progress updater through refreshPlayerUi, shows the pause button, and
                        // ends any pause blinking so the current time is visible.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track is marked by a blinking current-time text; it keeps
                        // blinking until stopBlinking runs on a later Playing, Preparing or
                        // Stopped broadcast.
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // While a new track is being prepared its title is taken straight from
                            // the service, and the position is reset to zero so the old track's
                            // time does not linger.
                            setTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so after a restart the bar may not have been
                        // looked up yet; it is fetched again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, but a title that already shows the
                        // no_track text is left as it is. Example: after "Song A" stops the title
                        // becomes empty; after a "no track" message it stays "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the recycler view.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is notified after any state change so every visible row is rebound
                // and can show the new playing or paused state of its track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar maximum, which
                    // refreshPlayerUi takes from the service's duration; a broadcast without the
                    // extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the no_track string. When the service
                // reports Stopped, a real track text is blanked instead, matching the Stopped
                // branch above, unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was; a present one replaces it in
                // the same title view used for track names.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the answers to the LOAD, EXPAND and SAVE commands sent to
     * Audio602586_PlaylistManager. The broadcasts carry no playlist; a successful load or
     * expansion is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // canSync is computed against the old playlist, before it is replaced below: it is
                // true when the service is connected and either holds no playlist or holds one
                // that isSamePlaylist reports equal to ours.
                boolean canSync = audioService != null;

                if (canSync) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        canSync = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // Get the repeat and shuffle modes from the existing playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                // Use the playlist that was loaded.
                Playlist newPlaylist = Audio602586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // From here on the screen works with the loaded instance; a null result leaves
                    // the old playlist and the controls unchanged.
                    playlist = newPlaylist;

                    // Reset the playlist mode to what it was before we loaded from file.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Called after the field is replaced, so inside syncServicePlaylist both
                    // this.playlist and the argument are the new instance; it copies the service's
                    // playback state into it and hands it to the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only a successful load writes the playlist straight back, so the file
                    // carries the shuffle and repeat modes restored just above.
                    savePlaylist();

                    if (canSync) {
                        // startIndex is reset to 0 every time the service is given this screen's
                        // playlist, here and in every other place that calls setPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A service that is paused on this playlist gets its blinking time text back,
                    // as the connection callback does on connect.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to load the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the LOADED branch, except that the playlist is not saved here
                // (the EXPAND command itself asks the manager to save afterwards) and
                // refreshPlayerUi is not called.
                boolean canSync = audioService != null;

                if (canSync) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        canSync = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                // Get the repeat and shuffle modes from the existing playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

                // Use the playlist that was expanded.
                Playlist newPlaylist = Audio602586_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Reset the playlist mode to what it was before we loaded from file.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (canSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation started by expandPlaylist is stopped whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the PlaylistManager key prefix, not the Audio602586 one.
                // Its value is an enum name; of the three error statuses only ERROR_EXPANDING has
                // an effect, which is to stop the refresh animation.
                String status = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);

                    switch (managerStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the literal
     * "material".
     */
    private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created anew on each cache-service connection and cancelled and dropped in onStop, so at
     * most one sync started by this screen is referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTitleText, kept even when no title view exists. It is saved in
     * instance state, and refreshPlayerUi and the receiver compare it with the no_track string to
     * decide whether a title may be overwritten.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 until onCreate fills it from StationUtils; it supplies the station name for share texts
     * that would otherwise be empty.
     */
    int stationId = -1;
    /**
     * These two fields remember which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * row a permission flow is for while dialogs or the system settings screen are open. -1 means
     * nothing pending, and every outcome of the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Its maximum is the service's track duration. onStop nulls the field and refreshPlayerUi
     * looks the view up again on every call.
     */
    private SeekBar seekBar;

    /**
     * Local broadcasts only reach receivers inside this process; all three receivers are
     * registered with this manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private TextView titleView;

    /**
     * The screen's own playlist. It may be replaced by the service's equal instance on connect, or
     * by the manager's instance after a load or expansion; shuffle, repeat and the current index
     * are changed on whichever instance it holds.
     */
    private Playlist playlist;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Taken from the binder on connect and set to null again only in onDestroy; most callers test
     * it for null first, because before the first connection there is no service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The fields from here to trackInfoDescription hold the text of the track info dialog (dialog
     * 2). They are saved in instance state, so a recreated screen can fill the dialog again in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The row whose info is being looked up while the progress dialog (dialog 3) is shown; it is
     * saved as a parcelable, and a non-null value in onCreate makes the playlist load pass a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    AudioInfoTask infoTask;
    /**
     * Written by the stream-info listener's error callback and read by hasNewHtml; a live-stream
     * uri equal to it is not looked up again, and empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarTheme during onCreate, before any icon is tinted
     * with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBindRequested keeps onStart and playTrack from binding again while a
     * bind is already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * These four flags gate both the context menu entries and their handlers; this class sets them
     * to true and does not change them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;
    private View trackInfoView;
    /**
     * Flipped on every blinker run, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private boolean retainingInstance = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; the
     * info-task callbacks use it to remove and show dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the service
     * connection or refreshAdapter starts it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playOnConnect;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private CacheObserver cacheObserver;
    /**
     * True when the resource arrays call for expansion; then the playlist comes from the manager
     * service, the refresh menu entry is kept, and onStop and onRestart save or reload through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * The menu item whose action view shows the refresh progress; null until the menu is built,
     * and null again when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a start request that came before the menu existed, so onCreateOptionsMenu can start
     * the animation then; it is also saved in instance state to survive recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set in onCreate and restored
     * from instance state.
     */
    private boolean needRefresh;

    /**
     * With the menu in place the action view is expanded now; otherwise the request is parked in
     * startProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears the parked request as well, so a menu built later does not restart an animation that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Builds the share text for a row. With a title, any of artist, album and year that are
     * present follow it in parentheses, joined by ", "; a shareable item also gets its uri after a
     * space. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title the uri alone is used, and a null item gives an empty string. In every case
     * the result is passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String comma = ", ";

        if (item != null) {
            StringBuilder builder = new StringBuilder();
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is only opened when at least one of the three fields is present,
                // so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(trackTitle).append(" (");
                    if (hasArtist) {
                        builder.append(artist);

                        if (hasAlbum) {
                            builder.append(comma).append(album);
                        }
                        if (hasYear) {
                            builder.append(comma).append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(comma).append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                } else {
                    builder.append(trackTitle);
                }

                if (item.isShareable()) {
                    if (builder.length() > 0)
                        builder.append(" ");
                    builder.append(item.uri);
                }
                nowPlaying = builder.toString();
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the pending sound type and row, then checks external storage write access. When it
     * is granted the sound is set at once and the pending fields cleared; otherwise either an
     * explanation dialog comes first or the system permission request is made directly, and the
     * result arrives in onRequestPermissionsResult under the same code.
     */
    private void requestSavePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener runs later, so it reads the request code from the
                                // field rather than the parameter; the code must stay 1, 2 or 3
                                // for onRequestPermissionsResult to act on it.
                                ActivityCompat.requestPermissions(Audio602586.this,
                                        new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining, or closing the dialog in any other way, clears the
                                // pending request so a later permission result cannot apply to
                                // this row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                },
                        requestCode);
            }
        } else {
            // The codes match the context menu group ids and the cases in
            // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm; any other code only
            // clears the pending fields.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAge is passed through
     * unchanged, and onCreate passes 0 when track info is being shown or fetched.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.action.LOAD",
                null, this, Audio602586_PlaylistManager.class);

        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME", "Audio602586_playlist.json");
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Moves the seek bar and the current-time text to the service's position, then posts itself
     * again 1000 ms later while the service reports playing. It stops once playback stops, or when
     * the service or seek bar is null (onStop nulls the seek bar).
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 shows the time as 0:00 instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Runs on a background thread and reconciles the cache service's records with the files on
     * storage and with the player's current track, row by row; the returned flag tells
     * onPostExecute whether the list must be redrawn. owner must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio602586 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                String localName;
                String uri;
                CacheItem.CacheState state;
                AudioCacheService cacheService = owner.cacheService;
                AudioService audioService = owner.audioService;
                Playlist playlist = owner.playlist;
                int count;
                // When the cache is disabled no file is ever built below, so every tracked item
                // that claims to be available is marked unavailable, and every DOWNLOADED one is
                // reset to NONE.
                boolean playerActive = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingThisTrack;
                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty(), so no row counts as the playing one.
                    AudioItem currentItem = (isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // loop between rows rather than partway through one.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            isPlayingThisTrack = item.isSameAs(currentItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // The user may have deleted cached files from external storage, so check.
                                if (cacheItem.available) {
                                    File file = null;

                                    if (playerActive && cacheService != null) {
                                        localName = cacheItem.localPath;
                                        if (localName != null && localName.length() > 0) {
                                            file = new File(cacheService.getLocalPath(localName));
                                        }
                                    }

                                    // A file counts only if a non-empty local path was recorded
                                    // and the file exists; a null file, from a missing path or a
                                    // disabled cache, counts as missing.
                                    boolean available = !((file == null) || !file.exists());

                                    if (!available) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;

                                    if (playerActive && cacheService != null) {
                                        localName = cacheItem.localPath;
                                        if (localName != null && localName.length() > 0) {
                                            file = new File(cacheService.getLocalPath(localName));
                                        }
                                    }

                                    boolean available = !((file == null) || !file.exists());

                                    // Update the status in case the cached file was deleted.
                                    if (available) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Do we need to cache the file?
                                state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isPlayingThisTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's status comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state the
                            // recorded status is left alone and nothing is marked changed.
                            if (isSamePlaylist && isPlayingThisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the file checks run; queued downloads and
                    // playback statuses are left for a later sync.
                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.available) {
                                    boolean available = true;

                                    File file = null;

                                    if (playerActive && cacheService != null) {
                                        localName = cacheItem.localPath;
                                        if (localName != null && localName.length() > 0) {
                                            file = new File(cacheService.getLocalPath(localName));
                                        }
                                    }

                                    available = !((file == null) || !file.exists());

                                    if (!available) {
                                        cacheService.setAvailable(uri, false);
                                    } else {
                                        // A file that is still present needs no update, so
                                        // continue skips the changed flag for this row.
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = true;
                                    File file = null;

                                    if (playerActive && cacheService != null) {
                                        localName = cacheItem.localPath;
                                        if (localName != null && localName.length() > 0) {
                                            file = new File(cacheService.getLocalPath(localName));
                                        }
                                    }

                                    available = !((file == null) || !file.exists());

                                    if (available) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread; the list is redrawn only when the task was
            // not cancelled, something changed and the RecyclerView still exists.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect, takes the service from the LocalBinder's serviceRef, refreshes the controls and
     * reconciles playlists. A service with no playlist, or an empty one, is given ours; a service
     * holding the same playlist is deferred to, and its instance replaces ours in the field and
     * the adapter. A different playlist is left alone. Finally any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is a reference whose get() can yield null, which is why the code below
            // tests audioService for null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Use ours, the one in the service will be updated.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Auto-start is turned off whenever the playlist is handed over here, so
                    // connecting does not by itself start playback.
                    audioService.setAutoStart(false);
                } else {
                    // Defer to the service if it is running.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over playOnConnect; whichever runs,
                // both are cleared so the track is started only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Icons are refreshed from the stored modes even when no playlist has arrived yet.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges this screen's own cache file into it, then
     * starts a CacheSyncTask to bring the rows' cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio602586_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio602586.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache service also drops the cache observer.
            cacheObserver = null;
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602586_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the R.array.activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings page. If the permission is now held and a request is pending, the flow moves
     * on to the storage permission step; otherwise the pending request is dropped. The result is
     * forwarded to super in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop act only while the service is
     * connected, and every command reaches the service through startService with one of its own
     * action strings.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's playlist first, so Play starts here even
                // while the service holds another screen's playlist; the track is the playlist's
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds our playlist, the service moves and plays. Otherwise only the
            // local current index moves, and the list is redrawn to show the new selection without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, each step with a toast.
            if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack, which itself
     * ignores rows the adapter has no item for.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's menu. The group id names the action and the item id carries the row index,
     * which onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 11 download and play, 12 download, 13 cancel download, 19 delete download, 14 play,
     * 15 resume, 16 pause, 17 stop, 18 rewind.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices that hasTelephony reports as having
                // telephony; notification and alarm entries do not depend on it.
                if (hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // The cache entries follow the row's cache record, the play entries whether the
                // row is the service's current track.
                CacheItem cached = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // At most one kind of cache entry is added: cancel while queued or downloading,
                // delete once available, or the two download entries for a downloadable, non-live
                // item that is neither.
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else if (cached.available) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
                // Only the service's current row in our playlist can show Pause or Resume; any
                // other row shows Play. Stop and Rewind appear only on the current row while it is
                // playing or paused.
                if (playing) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                } else {
                    menu.add(paused ? 15 : 14, index, Menu.NONE, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * The item id is the row index set in onItemContextMenu; an id of -1, or an unknown group,
     * goes to super, and every handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Stores the row as pendingItem and shows the progress dialog; onPrepareDialog for
                // dialog 3 then starts the lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();

                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Setting a system sound needs the write-settings permission first (checked
                    // only on Android M and later), then storage access; without the first, the
                    // settings page is offered and onActivityResult resumes the flow.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(index);

                            if (info != null) {
                                // The share text comes from buildNowPlayingText; the station name
                                // is used only when that text is empty.
                                String text = buildNowPlayingText(info);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play: a PendingIntent to the player, carrying the row index,
                // playlist id, manager action prefix, title and a nested PendingIntent that
                // reloads the saved playlist file, is handed to the cache service as the callback
                // for this download.
                case 11:
                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Two separate RequestCodes.nextId() values keep the load and play
                        // PendingIntents from matching each other or earlier ones, so neither
                        // reuses another's extras.
                        int requestCode = RequestCodes.nextId();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_ID",
                                    playlist.className);
                        }

                        playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602586_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio602586_PlaylistManager.createLoadIntent(this, "Audio602586_playlist.json");

                        playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextId(), loadIntent, 0));

                        PendingIntent callback = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (callback != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD command with AUTOPLAY set and the callback
                            // attached.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true, callback);
                            } else {
                                Intent commandIntent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                commandIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", audioItem.uri);
                                commandIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", true);
                                commandIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT", callback);

                                startService(commandIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Deletes the row's cached file, directly through the bound cache service or with
                // a DELETE command when it is not bound.
                case 19:
                    if (playlist == null)
                        break;

                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(deleteItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: on the service's current track of our playlist the service seeks to 0
                // and the cache service's stored progress is cleared. On any other row only the
                // stored progress is cleared, and only when the cache service is bound. The list
                // is redrawn whenever something was reset.
                case 18:
                    if (audioService == null || playlist == null)
                        break;

                    boolean replay = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        replay = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                            replay = true;
                        }
                    }
                    if (replay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Play and Resume both go through playTrack, which hands our playlist to the
                // service and starts the row.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 17:
                case 16:
                    // Pause and Stop share this branch; the group id below picks the service
                    // action.
                    if (audioService == null || playlist == null)
                        break;

                    // Only tell the service to stop or pause if this is the current track
                    // in the active playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        String actionName;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        if (item.getGroupId() == 16) {
                            actionName = audioService.getPauseAction();
                        } else {
                            actionName = audioService.getStopAction();
                        }
                        intent = new Intent(actionName, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 12:
                    if (playlist == null)
                        break;

                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike download and delete there is no
                // command fallback, so nothing happens while it is unbound.
                case 13:
                    if (playlist == null || cacheService == null)
                        break;

                    AudioItem cancelItem = playlist.getItem(index);

                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then chooses the
     * playlist source: a manager request for expandable resources, a playlist built from the
     * resource arrays otherwise, or nothing new when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602586_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            stub.setInflatedId(ViewStub.NO_ID);
            View stubInflate = stub.inflate();

            if (stubInflate == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationUtils.getStationId(this);
        }
        boolean gettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay "LastBad7Html", the same string onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring statusText through setTitleText puts the last title back before any
                // service broadcast arrives.
                setTitleText(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name a row to play once the service is connected; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnConnect = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent; its result reaches the receiver registered in onStart.
        boolean managerInUse = Audio602586_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerInUse) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602586_track_types, R.array.Audio602586_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                long timeout = Audio602586_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
                // A maximum age of 0 is passed while the track info dialog is open or being
                // prepared; otherwise the manager's default maximum age is used.
                if (showingTrackInfo || gettingInfo) {
                    timeout = 0;
                }
                loadPlaylist(timeout);
            } else {
                // Non-expandable resources are built into a playlist right away, with the stored
                // shuffle and repeat modes and this class's name as the playlist id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio602586/playlist_1043795_781143_602586";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.setResources(this, R.array.Audio602586_track_files,
                        R.array.Audio602586_track_titles, R.array.Audio602586_track_descriptions,
                        R.array.Audio602586_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved playlistExpandable and needRefresh values are kept; a
            // fresh start computes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602586_track_types,
                        R.array.Audio602586_track_files);
                needRefresh = playlistExpandable;
            }
            // The refresh animation is shown only while the manager is expanding, not while it is
            // merely loading.
            if (Audio602586_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // White asks applyToolbarTheme for the theme's primary colour until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Below Android M no special permission is needed, so the result is true there; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while the info
     * is fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so onPrepareDialog can fill its child views
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both OK and cancel clear showingTrackInfo, so state saved
                                    // afterwards no longer records an open dialog.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            });
                return builder.create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, cancelling does
                        // nothing more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with its own icon; otherwise it is removed from
        // the menu.
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefresh is set; a start request parked before the
        // menu existed is replayed here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set handled return true at once; all others, including the two shuffle entries,
     * also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                String text, title;

                text = "";
                // Sharing prefers the service's current track: "listening to" plus its title,
                // where a title equal to the no_track text is skipped, then its uri if shareable.
                // Without a service track, the playlist's current item is used; an empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();

                    if (info != null && info.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistInfo = playlist.getCurrentItem();

                    text = buildNowPlayingText(playlistInfo);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationUtils.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                handled = true;
                startActivity(intent);
                break;
            }

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The list position is saved before the expansion starts, so refreshAdapter can scroll
            // back to it when the new playlist arrives.
            case R.id.refresh:
                handled = true;
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll position, playback state and current index in preferences
        // for the next visit.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section (artist, album, year, stream,
     * description) shows its heading and line only when its text is non-empty. Dialog 3 starts the
     * lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // An empty or missing title is shown as the track_has_no_title text instead of
                    // a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting runs the scroll after the pending layout pass, once the
                            // description has a height to scroll within; it restores the offset
                            // saved before recreation.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams use StreamInfoTask unless their uri matches lastBadHtml, in which
                // case the dialog opens with empty stream info at once.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, (streamInfo != null) ? streamInfo : StreamInfo.empty());
                            }

                            @Override
                            public void onError(final String errorStr, final int errorCode) {
                                // Error codes -1 and -3 store the error text in lastBadHtml; other
                                // codes leave it as it is.
                                switch (errorCode) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = errorStr;
                                        break;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    AudioInfoTask.Listener listener = new AudioInfoTask.Listener() {
                        @Override
                        public void onInfoReady(final AudioItem info) {
                            // The task and item are cleared before the dialog swap is posted, so a
                            // cancel or state save in between no longer sees a lookup in progress.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showItemTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read from a file descriptor opened under the playlist folder;
                    // other items are looked up by uri with UrlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // A screen recreated while its playlist loads has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a
                                // null or empty folder leaves the uri alone.
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the progress dialog is replaced by
                            // the info dialog with no tags, as if the lookup had found none.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showItemTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and the failure is told.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio602586.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the stored modes each time the
     * menu is shown; a mode without its own entry leaves repeat on the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = subMenu.findItem(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSavePermission; a grant sets the pending row as that sound
     * type, a denial does nothing. Other codes go to super, and both pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
                break ;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: an EXPANDED status from the manager starts a new expansion,
     * a SAVED status reloads the saved file, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio602586_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long timeout = Audio602586_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;

                loadPlaylist(timeout);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones onCreate reads. The scroll offset is read from the open
     * dialog's scroll view, so reopening the dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A white swatch leaves the controls background unchanged; the text colour is reapplied to the
     * icons in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * White means "use the theme": the active colour becomes the toolbar theme's primary colour
     * when that theme attribute resolves, and otherwise stays as it was. The inactive colour is
     * the theme's contrast to the active one, or equal to it when the theme does not resolve.
     * Shuffle and repeat start in the inactive colour until their update methods recolour them.
     */
    private void applyToolbarTheme(int recommendedColor) {
        int theme;

        if (recommendedColor == Color.WHITE) {
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                TypedArray styles = ThemeUtils.getThemeStyle(this, theme);
                activeColor = ThemeUtils.getPrimaryColor(styles);
            }
        } else {
            activeColor = recommendedColor;
        }

        inactiveColor = activeColor;

        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            TypedArray styles = ThemeUtils.getThemeStyle(this, theme);
            inactiveColor = ThemeUtils.getContrastColor(styles, activeColor);
        }

        ImageView icon;

        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is reread on every start, so a change in the preferences applies when
        // the user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The bind intent carries the START action and player type 0; the connection is delivered
        // later to playerConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while not bound; its connection starts a new
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field again, so each one is registered at most once at a time.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls to a known state at once; once the service connects, the connection
        // callback refreshes them again with real data.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is still saving or expanding, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio602586_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Clearing serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next update looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each run flips the current-time text between visible and invisible; the Paused broadcast and
     * the connection callback start it, and stopBlinking ends it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Looks the view up the first time it is needed and keeps it; a layout without the view makes
     * the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even when no title view
     * exists and can be restored after recreation.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying the folder,
     * stored modes and class name, then sends EXPAND with the resource array ids, the file name
     * and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602586_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602586/playlist_1043795_781143_602586";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio602586_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602586_track_files);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602586_track_titles);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602586_track_descriptions);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602586_track_types);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME",
                "Audio602586_playlist.json");
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }


    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter previousAdapter = recyclerView.getAdapter();

        if (previousAdapter == null) {
            // The first call creates the adapter with this activity as context and as both row
            // listeners; later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio602586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by savePreferences, or to row 0 when
            // none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending auto-play track can be started with the new playlist.
            boolean canSync;

            // A pending track starts only when the service is preparing, or is paused on another
            // playlist. Example: autoPlayTrack 3 with the service paused elsewhere plays row 3;
            // with the service already playing nothing starts, but the index is still reset to -1.
            if (autoPlayTrack >= 0) {
                canSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !canSync)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                canSync = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !canSync)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and playOnConnect is not touched.
                return;
            }
            playOnConnect = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and current index in this activity's own preferences; commit writes
     * synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private one used by savePreferences; it
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode by enum name, defaulting to SEQUENTIAL. The fallback to the
     * playlist, then the service, then SEQUENTIAL is reached only when no preferences object is
     * returned.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder mode = null;
        String name = null;

        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getPlaylistMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        String name = null;

        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * True when the service is connected and holds a playlist that isSamePlaylist reports equal to
     * ours, whether or not it is playing right now.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the order on both the local and the service's playlist and reshuffles on SHUFFLE. The
     * service's playlist is reshuffled only when hasSameTracks says it differs from the local one.
     * The mode is stored in preferences and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        Playlist activePlaylist;

        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !activePlaylist.hasSameTracks(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and stores
     * the mode; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; every other order
     * restores the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            switch (order) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, told apart by the active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.action.SAVE",
                null, this, Audio602586_PlaylistManager.class);

        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME",
                "Audio602586_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE command is sent,
        // since the command names only the file.
        Audio602586_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Records the pending request and offers to open the system write-settings page for this
     * package; OK opens it with request code 50, which onActivityResult handles, and any other
     * outcome drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.didikempotdoryambyar.ilyasmusik"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One Toast is created and reused, so quick successive mode changes replace the text shown
     * instead of queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds our playlist; in every
        // other case the play button shows.
        boolean useActive = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (useActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (useActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rereads everything from the service. Without a seek bar nothing happens. When the service is
     * missing or plays another playlist, the controls are reset to "no track" and the list is
     * redrawn. Otherwise the duration, position, title and buttons are set, the progress updater
     * is started while playing, and seeking is wired up.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();

            // Refresh the recycler view.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title is shown only when no title view is cached yet or the status is
            // empty or no_track, so a status or error text already shown is not overwritten.
            if (titleView == null || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                setTitleText(audioService.getTrackTitle());
            }
            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            // -1 from the service means the duration is unknown; it is shown as 0:00.
            if (duration != -1) {
                setTotalTimeText(TimeFormat.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are acted on, so programmatic progress updates do not seek; the
                // service seeks only for our playlist, while the time text follows the drag either
                // way.
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean playing = audioService.isPlaying();

        updatePlayPauseButtons(playing);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Without a current-time view the blinker is left running; otherwise it stops and the
            // text is left visible.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A null TelephonyManager counts as telephony present; otherwise any phone type but NONE
        // does.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Moves the local current index first, so even without a service the row becomes current. The
     * item is fetched from the adapter, and with no item or no service the method stops there.
     * Otherwise the service is given our playlist with auto-start off and a play command for the
     * row, and then it either binds or refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX", index);
        startService(intent);

        // Nulling the cached title view lets refreshPlayerUi replace the title with the new
        // track's.
        titleView = null;
        // The play intent doubles as the bind intent when the service is not yet bound; the
        // connection callback then refreshes the controls.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid row, a non-live track, and telephony
     * for ringtones; each failed check shows a toast and returns. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set on devices that have telephony hardware.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the dialog fields from the item and stream info, and opens the info dialog at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // The empty check compares with StreamInfo.empty() by reference, so only that shared
        // instance or null counts as no stream info.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String lineEnd = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            final String streamTitle = streamInfo.getTitle();

            if (streamTitle.length() > 0) {
                // With a stream title the dialog title becomes the track title, a blank line, then
                // the stream title; e.g. "Radio" and "Now: Song" give "Radio", an empty line and
                // "Now: Song".
                sb.append(audioItem.title).append(lineEnd).append(lineEnd).append(streamTitle);
                trackInfoTitle = sb.toString();
            } else {
                trackInfoTitle = audioItem.title;
            }
            sb = new StringBuilder();
            // The stream section is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            sb.append(getString((streamInfo.online != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        // Stream info has no tags, so artist, album and year are cleared and the description comes
        // from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The title and description come from the playlist item, the tags from meta. A null meta (no
     * tags could be read) leaves artist, album and year empty.
     */
    private void showItemTrackInfo(AudioItem item, AudioItem meta) {
        trackInfoTitle = item.title;
        if (meta != null) {
            trackInfoArtist = meta.artist;
            trackInfoAlbum = meta.album;
            trackInfoYear = meta.year;
        } else {
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
        }
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog opens at the top, unlike the value restored
        // after recreation.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Lines the given playlist up with the service's state and hands it to the service. If the
     * service's playlist matches neither this.playlist nor the argument, the method returns
     * without touching the service. If it matches only the argument, the argument's current index
     * is moved to the service's current item, found by item and then by uri. In every case where
     * the service has a playlist, its playback state is copied across.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Make sure the playlists share the same current track.
                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem currentItem;
                    boolean currentChanged = false;

                    // An index of -1, or a service playlist whose item at its index differs from
                    // the service's current item, means the index cannot be trusted, so the
                    // current item is looked up in the new playlist instead.
                    if (index == -1) {
                        currentChanged = true;
                    } else {
                        currentItem = servicePlaylist.getItem(index);

                        if (!AudioItem.isSame(currentItem, audioService.getCurrentItem())) {
                            currentChanged = true;
                        }
                    }
                    if (currentChanged) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1 when the track is
                    // not found, leaves its current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no playlist, which hands it this one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }
}
