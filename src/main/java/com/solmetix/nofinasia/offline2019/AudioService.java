/*
 * Playback is driven by start intents in onStartCommand, which dispatch to play, pause, stop or a
 * move along the playlist. play resets the one reused MediaPlayer and prepares it asynchronously;
 * the prepared listener then calls start, which takes audio focus and goes to the foreground.
 * Every state change passes through setState, so each one is broadcast. Playlists from managers
 * reach the service on the main thread through takeOver, and adopt either plays a track that was
 * waiting for its playlist or swaps in a fresh copy. The state, prepared, currentItem, playlist
 * and pending fields are shared by the callbacks and the commands.
 */
package com.solmetix.nofinasia.offline2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service the screens share, bound and started: it plays the current item of its
 * Playlist with MediaPlayer, in the foreground while playing, and reports what it does by local
 * broadcast. Playlist managers hand it the playlists they load or expand through the statics.
 */
public class AudioService extends Service {

    /**
     * Broadcast by name() in STATE_CHANGED, so renaming a constant changes what receivers see.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.solmetix.nofinasia.offline2019.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * With the post-increment check, errors that arrive while retryCount is 0, 1 or 2 replay the
     * track. The fourth error fails.
     */
    private static final int MAX_RETRIES = 3;
    private static final String CHANNEL_ID = "playback";

    /** The running instance, set and read on the main thread. */
    private static AudioService running;

    /** Errors retried for the current track; callers zero it before each start. */
    public int retryCount;

    private MediaPlayer player;
    private AudioManager audioManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only from OnPrepared until the next reset. seekTo, getCurrentPosition and getDuration
     * check it because MediaPlayer rejects those calls before preparation.
     */
    private boolean prepared;
    /** Set when a transient loss of audio focus paused playback, which then resumes on regaining it. */
    private boolean autoResume;
    /**
     * Taken from the last start intent that has an action, and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Id of the playlist onPlay is waiting for. adopt clears it when that playlist arrives, and so
     * does every later start command.
     */
    private String pendingPlaylistId;
    /**
     * The TRACK_INDEX of the waiting request, played by adopt.
     */
    private int pendingIndex;

    /**
     * Any loss of focus while playing pauses playback, and only a transient one (anything other
     * than AUDIOFOCUS_LOSS) arms autoResume. For example, AUDIOFOCUS_LOSS_TRANSIENT during a call
     * pauses playback, and the next AUDIOFOCUS_GAIN resumes it.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused)
                start();
            // Cleared on every gain, so a pause the user makes later is not undone by a later
            // gain.
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            autoResume = change != AudioManager.AUDIOFOCUS_LOSS;
        }
    };

    /** Called on a playlist manager's worker thread with the playlist it loaded (may be null). */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist it expanded (may be null). */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * Null is ignored. The hand-over is posted to the main looper because running and the playback
     * fields are only touched there. A playlist arriving after onDestroy is dropped.
     */
    private static void takeOver(Playlist playlist) {
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running != null)
                    running.adopt(playlist);
            });
        }
    }

    /** Plays a track that waited for its playlist, or swaps in a new copy of the playlist playing, keeping its track. */
    private void adopt(Playlist pl) {
        if (pl.id != null && pl.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = pl;
            play(pendingIndex);
        } else if (pl != playlist && pl.isSamePlaylist(playlist)) {
            if (currentItem != null) {
                // The copy is adopted only if it still holds the track now playing, found by uri.
                // Otherwise the old copy is kept.
                int index = pl.indexOfUri(currentItem.uri);
                if (index == -1)
                    return;
                pl.setCurrentIndex(index);
            }
            playlist = pl;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets takeOver reach this instance.
        running = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Created once and reused through reset() for every track.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            start();
        });
        // A track that ends moves one step. With repeat OFF at the last track, next returns false
        // and advance stops.
        player.setOnCompletionListener(mp -> advance(playlist.next(Playlist.AdvanceReason.MANUAL)));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            if (retryCount++ < MAX_RETRIES)
                play(playlist.getCurrentIndex());
            else
                fail(getNowPlayingText() + ": playback error " + what + "/" + extra);
            return true;
        });
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has already replaced it.
        if (running == this)
            running = null;
        audioManager.abandonAudioFocus(focusListener);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any new command drops a wait for a playlist, so a late load cannot override the newer
        // command.
        pendingPlaylistId = null;
        // An intent without the extra keeps the current type.
        if (action != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
            onPlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action)) {
            stop();
            // Ends the started state; a bound client can still keep the service alive.
            stopSelf();
        } else if (playlist != null && ACTION_NEXT.equals(action))
            advance(playlist.next(Playlist.AdvanceReason.MANUAL));
        else if (playlist != null && ACTION_PREVIOUS.equals(action))
            advance(playlist.moveToPrevious());
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (the playlist's current track when absent), resuming it when it is the paused
     * one. A PLAYLIST_ID other than the playlist's waits for the PLAYLIST_LOAD_INTENT's load to hand
     * that playlist over.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // The request waits only when both the id and the load intent are given and the id is not
        // the playlist held. Otherwise it plays from the held playlist, and with no playlist held
        // the command does nothing.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            try {
                // The manager's load ends in onPlaylistLoaded, then adopt, which plays
                // pendingIndex.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        } else if (playlist != null) {
            if (index == -1)
                index = Math.max(playlist.getCurrentIndex(), 0);
            // Stopped or a different track: play it. The same track paused: resume. The same track
            // already playing or preparing: nothing.
            if (state == State.Stopped || !AudioItem.areSame(currentItem, playlist.getItem(index)))
                play(index);
            else if (state == State.Paused)
                start();
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An invalid index leaves the player, the state and the current track as they were.
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Cleared before reset so seek, position and duration report nothing until the new track
        // is prepared.
        prepared = false;
        player.reset();
        setState(State.Preparing);
        // Sent before loading starts, so screens show the new title while it prepares.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder. For example, folder
                // "Audio583194" and uri "a.mp3" open "Audio583194/a.mp3", while a null or empty
                // folder opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference to the file, so the descriptor can be closed
                // right away.
                fd.close();
            } else
                player.setDataSource(item.uri);
            // Returns at once; preparation ends in the prepared listener or the error listener.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getNowPlayingText() + ": " + e.getMessage());
        }
    }

    private void start() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
        // Id 1 is reused, so each start replaces the notification with the current title.
        startForeground(1, notification());
    }

    private void pause() {
        // Only playback in the Playing state is paused.
        if (state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
        // Lets screens show where playback paused.
        broadcastPosition(player.getCurrentPosition());
        // false keeps the notification visible while letting the service leave the foreground.
        stopForeground(false);
    }

    private void stop() {
        // A repeated stop does nothing.
        if (state == State.Stopped)
            return;
        player.reset();
        prepared = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(State.Stopped);
        stopForeground(true);
    }

    /** Plays the playlist's current track after a move along it, or stops when the move ran off its end. */
    private void advance(boolean moved) {
        // false means the move ran off an end with repeat OFF, or the playlist is empty.
        if (moved)
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    private void fail(String message) {
        // Stopping first means receivers see the Stopped state before the error.
        stop();
        broadcastError(message);
    }

    private Notification notification() {
        // Channels exist only from Android 8.0; creating a channel that already exists changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText()).build();
    }

    private void setState(State newState) {
        state = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int positionMs) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", positionMs));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT to match these intents.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True when the current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** True when a track is loaded and has a duration (a live stream has none). */
    public boolean isPrepared() {
        return getDuration() > 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The current track's title, else its uri; "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // An empty title falls back to the uri.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int positionMs) {
        // Ignored until prepared; the broadcast keeps other screens' seek bars in step.
        if (prepared) {
            player.seekTo(positionMs);
            broadcastPosition(positionMs);
        }
    }

    public int getCurrentPosition() {
        // -1 stands for no prepared track; getDuration uses the same value.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }
}
