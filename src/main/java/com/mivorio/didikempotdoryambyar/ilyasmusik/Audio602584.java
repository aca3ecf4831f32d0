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
 * Acts as its own click listener for the control buttons and as the row click and row context-menu
 * listener that PlaylistAdapter calls back with a row position.
 */
public class Audio602584 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone or sound request with the storage step.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Storage permission request codes; each also serves as the tag kept in
     * pendingPermissionRequest, and onRequestPermissionsResult maps it back to the matching
     * RingtoneManager type.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Ids of the managed dialogs: showDialog with DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start the info lookup, whose result removes that dialog and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The group names the action and the item id carries the row position,
     * which onContextItemSelected reads back with getItemId.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int START_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP = 19;

    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Local in-process broadcast bus; set in onCreate and used by onStart and onStop to register
     * and unregister the three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Carry a ringtone or sound request across the rationale dialog, the settings screen and the
     * permission callback; -1 in both means nothing pending, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its ScrollView offset from it.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog, saved and restored with the instance state so a
     * recreated dialog shows the same values; a null or empty field hides its heading, rule and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last live stream whose info lookup came back empty; isNewHtml compares against it
     * to skip a repeat lookup. Declared volatile so a write made on another thread is visible to
     * readers.
     */
    volatile String lastBadHtml;
    /**
     * Row whose info is being fetched while the progress dialog is up; parcelled into the saved
     * state and read back in onCreate, where a non-null value also counts as showing track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup task, kept so onDestroy and the progress dialog's cancel listener
     * can cancel it.
     */
    AudioInfoTask pendingTask;
    /**
     * Created and executed on each cache service connection; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog should be visible; its OK button and cancel clear it.
     * onCreate also uses it to pick a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Playlist shown by the adapter. onServiceConnected may replace it with the service's own
     * Playlist object when both describe the same list, after which changes through either side
     * affect the same object.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until the options menu is built or when the menu drops the refresh
     * action; refreshSpinning remembers a spinner request made while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views looked up lazily and cached; onStop clears seekBar and trackTitleView so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private PlaybackMode playerType;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested keeps onStart and playTrack
     * from binding twice while a connection is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Service instance taken from the LocalBinder on connect; null before that and cleared again
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is non-null only while registered with broadcastManager; onStart registers
     * only when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * autoPlayTrack holds the launching intent's AutoPlayTrack extra (-1 for none) until
     * updateList or onServiceConnected sees both playlist and service and consumes it;
     * autoPlayPending asks for track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private boolean refreshSpinning;
    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable marks a
     * playlist handled by the playlist manager, which turns on loading in onCreate and onRestart
     * and saving in onStop.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Gate the context menu entries and the toolbar share icon; the constructor sets all of them
     * to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareIconEnabled;
    /**
     * One toast reused by showToast, so each new mode message replaces the text of the same toast
     * object.
     */
    private Toast toast;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean titleBlinkVisible;
    /**
     * Created with the activity, on the main thread, and used to move lookup results back to that
     * thread before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int lastRotation;
    private boolean retainingConfig;
    /**
     * Tints for the control bar: primaryColor for the buttons, texts and lit mode icons,
     * secondaryColor for dim mode icons. applyThemeColors sets both; until then they keep the
     * constructor's start value.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Station index from StationUtils, fetched once in onCreate while still -1; used to name the
     * station in fallback share text.
     */
    int accentColorIndex;
    private Blinker titleBlinker;

    /**
     * Sets the -1 markers for nothing pending, enables every menu entry and picks STREAM mode
     * before onCreate runs.
     */
    public Audio602584() {
        super();
        autoPlayTrack = -1;
        lastRotation = -1;
        primaryColor = -0x20000001;
        secondaryColor = -0x20000001;
        toast = null;
        titleBlinkVisible = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareIconEnabled = true;
        playerType = PlaybackMode.STREAM;
        serviceBound = false;
        bindRequested = false;
        accentColorIndex = -1;
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
        // Toggles the current time display while playback is paused.
        titleBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Builds the event name from the fixed word: "Audio" lowercased is "audio", plus "_event"
     * gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the ringtone, notification or alarm type.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the cached toast, made once with empty text,
     * gets the new text and is shown again.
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

    /**
     * Fills the long-press menu of one row. Each item carries the row position as its item id so
     * onContextItemSelected can find the track again; no playlist or an invalid position leaves
     * the menu empty.
     */
    private void buildContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; a null item still gets the sound and
                // share entries under a generic header, but no cache or playback entries.
                contextMenu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting also needs isPhoneDevice to be true; notification, alarm and share
            // only depend on their own flags.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                contextMenu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // The cache entries follow the row's cache record, the play entries whether the
                // row is the service's current track.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                // At most one cache group is added: cancel while queued or downloading, delete
                // when a cached file is available, else download-and-play plus download for
                // downloadable items that are not live streams.
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.available) {
                    contextMenu.add(DELETE_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_delete_download);
                } else if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    contextMenu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                }
                // Pause when this row is playing; otherwise Resume if paused or Play. Example: the
                // current paused row gets Resume, Stop and Rewind, while a row that is not current
                // gets Play only.
                if (playing) {
                    contextMenu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                } else {
                    contextMenu.add(paused ? RESUME_MENU_GROUP : START_MENU_GROUP, position, 0,
                            paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    contextMenu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * Stores the request and row first, since the rationale dialog and the permission callback
     * read them back from the fields. If storage write is already granted the sound is set now and
     * the pending pair cleared; otherwise permission is requested, after a rationale dialog when
     * the platform says one is due.
     */
    private void requestStorageAndSetSound(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending tag, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for; the row stays in pendingPermissionTrack.
                                        ActivityCompat.requestPermissions(
                                                Audio602584.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale drops the pending request, so a
                                        // later settings or permission result cannot resume it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: asks directly, and onRequestPermissionsResult finishes the
                // work and clears the pending pair.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Already granted: maps the tag to its RingtoneManager type; an unknown tag does
            // nothing, and the pending pair is cleared in both cases.
            switch (permissionRequest) {
                case PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and current index in
     * this activity's own preferences; updateList reads listIndex back to restore the scroll.
     * Without a layout manager nothing is saved.
     */
    private void savePlaybackState() {
        int scrollPosition;
        SharedPreferences sp;

        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so row 0 is stored
            // instead.
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }
            sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEdit = sp.edit();
                if (spEdit != null) {
                    spEdit.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        spEdit.putString("playerState", playlist.playbackState.name());
                        spEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    spEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist counts as the same list as the shown
     * one; the control bar and AudioServiceReceiver use it to ignore another screen's playback.
     */
    private boolean isPlayingPlaylist() {
        Playlist audioPlaylist = null;
        boolean isSame = false;
        if (!(audioService == null || playlist == null)) {
            audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist)) {
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll row, then handles auto-play.
     * Example: launched with AutoPlayTrack 3 while the service is idle, track 3 starts and
     * autoPlayTrack returns to -1; if the service is paused on this same list, nothing starts but
     * the request is still consumed.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        // The adapter is created once with this activity as click and context-menu listener and
        // the row layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602584);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
        // Auto-play waits until both the playlist and the service exist; while either is missing
        // the request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean isSame;
            if (autoPlayTrack >= 0) {
                isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service that is playing, or paused on this same list, is left alone so
                // auto-play does not cut into it; a paused service on another list is taken over.
                if (audioService.isIdle() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAge limits how old
     * that file may be, and 0 is passed while track info is showing. PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED broadcasts that answer it.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.action.LOAD",
                null, this, Audio602584_PlaylistManager.class);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME",
                "Audio602584_playlist.json");
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the index current, gives the whole playlist to the service and starts it with a play
     * intent carrying the index. The item is fetched through the adapter, so with no item there or
     * no bound service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        // The service starts from index 0 with auto start off, so only the explicit play intent
        // below chooses the track.
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi take the service's new track title
        // instead of keeping the old text.
        trackTitleView = null;
        // When not yet bound, binds with the same play intent; onServiceConnected then refreshes
        // the bar and reconciles the playlists.
        if (serviceBound) {
            updatePlaybackUi();
        } else {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Resolves a cache file name to its local path through the cache service and checks that the
     * file exists; a null or empty name, or no service, gives false.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and, when the
     * audio service is bound, with what is playing now. doInBackground returns whether any record
     * changed so onPostExecute redraws the list once; the caller sets activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio602584 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With keepCached false every tracked record that is available is marked
                // unavailable; downloadQueued lets this pass start downloads for queued rows.
                boolean keepCached = CacheSettings.isEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for nothing playing when the service is on another
                    // list, so no entry counts as current.
                    AudioItem currentAudio = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int idx = 0; idx < playlistSize && !isCancelled(); idx++) {
                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudio);
                        // URIs with no cache record skip the cache steps, but the current track's
                        // row still gets its play state below.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An available record stays available only when caching is on and its
                            // local file still exists; otherwise it is marked unavailable.
                            if (cacheItem.available) {
                                if (!(keepCached && activity.hasCachedFile(cacheItem.localPath))) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.hasCachedFile(cacheItem.localPath)) {
                                    activity.cacheService.setAvailable(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued row starts downloading when auto download is on and the
                            // item is downloadable and not live; a row still marked PLAYING or
                            // STREAMING that is no longer the service's current track on this list
                            // becomes STOPPED.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's row copies the service's state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other service state leaves the
                        // row as it is.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run and play states are
                    // left unchanged.
                    int playlistSize = activity.playlist.size();
                    for (int idx = 0; idx < playlistSize && !isCancelled(); idx++) {
                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.available) {
                                if (keepCached && activity.hasCachedFile(cacheItem.localPath)) {
                                    continue;
                                }
                                activity.cacheService.setAvailable(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.hasCachedFile(cacheItem.localPath)) {
                                    activity.cacheService.setAvailable(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass; a cancelled task or an unchanged result skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the order to the shown playlist and separately to the service's playlist, then
     * updates the icon, stores it under PLAYLIST_MODE and shows the message if any. The service
     * list is reshuffled only when hasSameTracks reports it differs from the shown list, or when
     * there is no shown list.
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean isDifferent = playlist != null ? !activePlaylist.hasSameTracks(playlist) : true;
                if (isDifferent) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current icon with primaryColor; any other order resets the shuffle
     * drawable and tints it secondaryColor, giving a lit or dim icon.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and the shown playlist, updates the indicator and stores the
     * mode under REPEAT_MODE; a null or empty message shows no toast, which is how the menu
     * choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted primaryColor; OFF and anything else show the plain drawable tinted secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Uses getShuffleMode and getRepeatMode, so the icons follow the stored preferences rather
     * than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules out the
     * ringtone entry and ringtone setting.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the item exists and clears refreshSpinning; without the
     * item it sets refreshSpinning so onCreateOptionsMenu shows the spinner once the menu is
     * built.
     */
    private void showRefreshSpinner() {
        boolean show = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }
        refreshSpinning = show;
    }

    /**
     * Collapses the action view if there is one and clears the pending request, so a rebuilt menu
     * shows no spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Fills the dialog fields from the row and the optional stream info and shows the info dialog,
     * posted to the handler so the dialog work runs on the main thread. A null or empty StreamInfo
     * gives just the row title and no stream block.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream title is put under the row title after two line
                        // separators; an empty one leaves the row title alone.
                        trackInfoTitle = streamInfo.getTitle().length() > 0 ?
                                audioItem.title + lineSep + lineSep + streamInfo.getTitle() : audioItem.title;
                        // Stream block, one value per line: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast =
                                getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Stream items carry no tag data, so artist, album and year are blanked and
                    // their sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Resets the scroll so a newly opened dialog starts at the top;
                    // onPrepareDialog scrolls to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and applied
     * after the description is set in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to skip a
     * stream lookup that already came back empty for the same URI.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Always records the text in statusText, even when the view cannot be found, so later
     * comparisons with no_track stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * -1 means derive the foreground from the toolbar theme color through toContrastColor, keeping
     * the old primaryColor if that attribute is missing; any other value is used as given.
     * secondaryColor is that foreground blended with the toolbar theme color, or equal to it
     * without a toolbar theme.
     */
    private void applyThemeColors(int foregroundColor) {
        TextView textView;
        int color = -1;
        if (foregroundColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.resolveThemeColor(this, attr);
                this.primaryColor = ThemeUtils.toContrastColor(color);
            }
        } else {
            this.primaryColor = foregroundColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.blendColors(ThemeUtils.resolveThemeColor(this, toolbarTheme), this.primaryColor);
        }
        // Buttons and texts get primaryColor here, while the shuffle and repeat icons below get
        // secondaryColor until updateModeIndicators lights the active one.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by the button id; dismissing
     * with back goes to the cancel handler instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener dialogClickHandler,
            DialogInterface.OnCancelListener dialogCancelHandler) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickHandler)
                .setNegativeButton(android.R.string.cancel, dialogClickHandler)
                .setOnCancelListener(dialogCancelHandler).create().show();
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package with REQUEST_SETTINGS, and onActivityResult continues with the storage step
     * if the grant was given; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsAndSetSound(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Carries the service's position and state into a freshly loaded playlist before the service
     * is given it. Unless the service playlist isSameAs the shown one, a service on another list
     * makes this return untouched; for the same list the index is taken from the service playlist,
     * or found again in newPlaylist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service index is -1 or no longer points at its current item,
                    // newPlaylist is searched by item and then by URI. Example: service index 4
                    // but its current item sits at 6 in newPlaylist, so 6 becomes current; -1
                    // leaves newPlaylist's index unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state whenever the service has a playlist and this
                // point is reached.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Even a service with no playlist receives the new one here, starting from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone device; each failure shows its own long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int selected, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(selected) ? playlist.getItem(selected) : null;
                if (selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selectedItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                    ringtoneService.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneService.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneService.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneService);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view the text is dropped.
     */
    private void setCurrentTime(String formatTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime);
        }
    }

    private void setTotalTime(String formatTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatTime);
        }
    }

    /**
     * Zeroes the seek bar and the current time label, looking the bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the control bar from the service. Without a service on this list it disables the
     * seek bar, shows 0:00 times and no_track and stops the blink. Otherwise the seek bar's max is
     * the duration, -1 from either position or duration shows 0:00, and a playing service starts
     * the one-second progressUpdater.
     */
    private void updatePlaybackUi() {
        int millis;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is known or it
                    // still shows no_track, so a now-playing text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    millis = audioService.getCurrentPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormat.format(millis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    millis = audioService.getDuration();
                    if (millis != -1) {
                        setTotalTime(TimeFormat.format(millis));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the thumb for any user drag while bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * On connect: takes the service from the LocalBinder, refreshes the bar and starts the blink
     * when this list is paused, then reconciles playlists, runs any pending auto-play and updates
     * the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist takes this one; a service playlist for the same list
                // is adopted instead, becoming the shown playlist and the adapter's data.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike updateList, auto-play here starts without checking whether the service is
                // idle or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service gets its current cache file, merges in this screen's own cache
     * file, and a new CacheSyncTask reconciles the rows with disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio602584_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602584.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Moves the seek bar and time label to the service position; it reposts only while the service
     * plays and the bar is still known, so pausing or onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stops the blinker and forces the time visible so it is not left hidden mid-blink; does
     * nothing until the time view has been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a playlist shell with folder, load mode, stored modes and class name, parks it in the
     * manager's static slot, then sends the manager the four track resource array ids with
     * save-after-expanding set. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602584_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio602584/playlist_1043795_781143_602584";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio602584_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602584_track_files);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602584_track_titles);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602584_track_descriptions);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602584_track_types);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME",
                "Audio602584_playlist.json");
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent, which itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.action.SAVE",
                null, this, Audio602584_PlaylistManager.class);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME",
                "Audio602584_playlist.json");
        Audio602584_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Named preferences shared by any code using the same name, unlike getPreferences in
     * savePlaybackState, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Enum.valueOf throws on an unknown name
     * instead of returning null, so the playlist and service fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.playbackOrder;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same pattern as getShuffleMode, with REPEAT_MODE and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Shows pause only when playing is true and the service is on this list; otherwise play.
     * Example: the Preparing broadcast passes true, so pause shows before audio is heard.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the shown
     * one, takes the stored modes, is synced with the service and shown; NOT_LOADED starts an
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before the swap: true when the service is bound
                // and either has no playlist or holds this same list.
                boolean playingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio602584_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    // The loaded list, now carrying the stored modes, is handed back to the
                    // manager to save.
                    savePlaylist();
                    // Only a service that was on this list, or on none, gets the new Playlist
                    // object.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist came back from the load, so one is built through expandPlaylist.
                expandPlaylist();
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602584_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateList();
                    updateModeIndicators();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the slot held no playlist.
                hideRefreshSpinner();
            } else if (!"com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is on this list, so playback started from another
     * screen does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState; a missing or unknown value makes
                    // this throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.STATE"));
                    intent.getIntExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        // The new track is loading: shows its title and the pause button, stops
                        // the blink and zeroes the progress.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused: shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            resetTitleBlink();
                            // A real title is blanked to an empty string when playback stops,
                            // while no_track is kept as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing: updatePlaybackUi reads duration and position again and
                            // restarts the progress loop.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each can reflect the new playback
                    // state.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track; while stopped, text arriving after a real title
                    // is replaced by an empty string, so a stopped bar stays blank.
                    String text = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        buildContextMenu(menu, position);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that row through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio602584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen: when the grant is now present and a request is pending,
     * continues with the storage permission step; without the grant the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the shown playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only when it is on this list; otherwise
     * they just move the shown playlist's current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playService.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playService.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
                startService(playService);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any stored order other than SEQUENTIAL
            // counts as on.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
            // toast naming the new mode.
            switch (getRepeatMode()) {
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
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog and title
     * state, then obtains a playlist: while the manager is already loading it waits for its
     * broadcast, an expandable list is requested from the manager, and any other list is built
     * from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean isShowingTrackInfo;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio602584_activity_title);
        // NO_ID leaves the inflated root with the id its own layout gives it instead of assigning
        // one from the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Tells RecyclerView that adapter changes do not change the list's own size, which avoids
        // extra layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColorIndex == -1) {
            this.accentColorIndex = StationUtils.getStationId(this);
        }
        // Restores the track info texts and title; a saved pending lookup item also counts as
        // showing info, so the load below uses a zero max age.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Spinner and refresh flags come back so onCreateOptionsMenu rebuilds the refresh
            // action and its spinner.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // AutoPlayTrack extra, -1 if absent; kept until both playlist and service are ready.
            this.autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already busy no new load is sent and PlaylistManagerReceiver takes
        // the answer; expandability is worked out only on a first create, since after recreation
        // it comes from the bundle.
        if (Audio602584_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio602584_track_types, R.array.Audio602584_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // An expansion already in progress gets its spinner back.
            if (Audio602584_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio602584_track_types, R.array.Audio602584_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !isShowingTrackInfo) {
                    // One day, so a saved playlist up to a day old is reused. While track info is
                    // shown or restored, the limit is 0.
                    maxAge = Audio602584_PlaylistManager.DEFAULT_MAX_AGE;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable list: built synchronously from the four resource arrays with the
                // stored modes and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio602584/playlist_1043795_781143_602584";
                builder = builder.setResources(this, R.array.Audio602584_track_files, R.array.Audio602584_track_titles,
                        R.array.Audio602584_track_descriptions, R.array.Audio602584_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();
                updateList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady later passes a concrete title text color.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced onto the toolbar as an icon when enabled and removed otherwise. The
     * refresh item is kept only with needRefreshAction, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Binds the audio service once per start cycle, guarded by bindRequested, and the cache
     * service, registers the three local receivers unless already registered, then redraws the
     * bar, which shows no_track until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        Intent intent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(checkMenuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last failed stream URI, the dialog texts, the dialog
     * scroll offset while it shows, the spinner and refresh flags and the status text; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels an unfinished info lookup and drops the pending item and service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the background with an expandable list: an EXPANDED status starts a fresh
     * expansion, a SAVED status a load with the default max age, and any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus playlistStatus = Audio602584_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistManagerStatus.SAVED) {
                loadPlaylist(Audio602584_PlaylistManager.DEFAULT_MAX_AGE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause.
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
     * both services, unregisters the receivers, drops cached views and hides the spinner; onStart
     * redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio602584_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The request code says which sound type was asked for and the row comes from
     * pendingPermissionTrack; a denial does nothing. Other codes go to the superclass, and the
     * pending pair is cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * rgb -1 keeps the control bar background; the title text color becomes the bar's foreground
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Handled items return true; anything else, including the shuffle entries, which never set
     * handled, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll row first, then rebuilds the list through the playlist manager with
            // the spinner showing.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share text: the row label when the service has no track and the playlist has a
            // current index; otherwise listening_to with the service title plus the item URI when
            // shareable; the station name if everything else is empty.
            case R.id.share: {
                Intent shareIntent;
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationUtils.getStationName(this, accentColorIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The item id is the row position set in buildContextMenu and the group id picks the action.
     * Every known group returns true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP: {
                    // Sound entries first make sure system settings may be written and then ask
                    // for storage; both steps keep the type and row in the pending fields.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_RINGTONE, position);
                        }
                    }
                    return true;
                }
                case NOTIFICATION_MENU_GROUP: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    return true;
                }
                case ALARM_MENU_GROUP: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsAndSetSound(PERMISSION_ALARM, position);
                        }
                    }
                    return true;
                }
                // Shares the row label, or the station name when the label is empty; a missing
                // playlist or row shows an error toast instead.
                case SHARE_MENU_GROUP: {
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildTrackLabel(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationUtils.getStationName(this, accentColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Remembers the row and opens the progress dialog; onPrepareDialog starts the
                // lookup from pendingTrackItem.
                case TRACK_INFO_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Downloads the remote file and plays it afterwards through startIndex's
                // PendingIntent. Fresh request codes from RequestCodes keep each PendingIntent
                // distinct, because ones that differ only in extras count as the same. Live and
                // local items are skipped.
                case DOWNLOAD_AND_PLAY_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_ID",
                                        currentPlaylist.className);
                            }
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602584_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TITLE", title);
                            }
                            // A second PendingIntent with its own request code wraps the manager's
                            // load intent for the saved playlist file and is put into the play
                            // intent.
                            Intent loadIntent = Audio602584_PlaylistManager.createLoadIntent(this, "Audio602584_playlist.json");
                            playIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextId(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent stops here with a toast, before any download
                            // starts.
                            if (startIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download starts directly; otherwise
                            // an explicit DOWNLOAD intent carries the URI, the autoplay flag and
                            // the PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.uri, false, true, startIntent);
                            } else {
                                intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT", startIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Plain download with no playback afterwards, through the bound cache service or
                // an explicit DOWNLOAD intent with autoplay false.
                case DOWNLOAD_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case CANCEL_DOWNLOAD_MENU_GROUP: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (!(playlist == null || cacheService == null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Resume is handled exactly like Play: playTrack on the row.
                case START_MENU_GROUP:
                case RESUME_MENU_GROUP:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                case PAUSE_MENU_GROUP: {
                    // Acts only if the row is still the service's current track on this list,
                    // since the menu was built earlier and may no longer match.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                case STOP_MENU_GROUP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                }
                // For the service's current track it seeks to 0 and zeroes the cached progress;
                // for any other row only the cached progress is reset, which needs the cache
                // service. The list redraws when either happened.
                case REWIND_MENU_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound cache service, or by an explicit
                // DELETE intent when it is not bound.
                case DELETE_DOWNLOAD_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Formats the listening_to text. Without a title the URI is used; with one, whichever of
     * artist, album and year exist follow in brackets, comma separated, and a shareable item's URI
     * is appended. Example: title T, artist A, year Y, no album gives "T (A, Y)"; a null item
     * gives an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            } else {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle = title + " (";
                    if (haveArtist) {
                        trackTitle = trackTitle + artist;
                        if (haveAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle = trackTitle + album;
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = title;
                }
                if (audioItem.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and
     * both its exits clear showingTrackInfo. The progress dialog's cancel stops a running lookup
     * and removes the dialog so the next open builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog it writes each field and hides a section's heading, rule and text when
     * its value is empty. For the progress dialog it starts the lookup for pendingTrackItem: a
     * stream task for live streams, an asset task for bundled files and a URL task otherwise, each
     * ending in the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                View hr = null;
                View headingView = null;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String titleText;
                    // An empty or null title shows the track_has_no_title placeholder.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = trackInfoTitle;
                    }
                    tv.setText(titleText);
                }
                // Artist, album, year and stream sections follow the same rule: visible with their
                // text when non-empty, all three views gone otherwise.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                hr = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description comes last; an empty one returns early, which also skips the
                // scroll restore.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (hr != null) {
                    hr.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the ScrollView has laid out the new
                    // text; it restores the offset saved across recreation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A stream URI that already came back empty is not fetched again; the dialog opens
                // straight away without a stream block.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                // An empty answer records the URI in lastBadHtml so the next open
                                // of the same stream skips the fetch.
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // One listener serves both the asset and the URL task: it clears the pending task
                // and item, then posts to the main thread to swap the progress dialog for the info
                // dialog.
                AudioInfoTask.Listener listener = new AudioInfoTask.Listener() {
                    @Override
                    public final void onInfoReady(final AudioItem info) {
                        // A failed lookup gives null info, which shows no tags.
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String album = (info != null) ? info.album : null;
                        final String year = (info != null) ? info.year : null;
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // The tag title wins when present; otherwise the row title
                                    // shows.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors, prefixed with the playlist folder
                // when one is known; an IOException opens the info dialog without tags.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String assetUrl = item.uri;
                        // A screen recreated while its playlist loads has no folder yet.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            assetUrl = assetFolder + "/" + assetUrl;
                        }
                        assetTask.execute(getAssets().openFd(assetUrl));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither live nor an asset is looked up by its URI with
                // UrlInfoTask.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
}
