/*
 * Plays the tracks of one Playlist through a single MediaPlayer, which is replaced for every
 * track. Start intents carry the actions. A request for a playlist the service does not hold
 * records the wanted id and index and fires the caller's load PendingIntent. The track starts when
 * the loaded list comes back through onPlaylistLoaded, posted to the main thread. setState is the
 * one place a new state is stored: it is mirrored to the playlist, broadcast, and shown in the
 * foreground notification. Callbacks from a player that was replaced are dropped by comparing it
 * with the current one.
 */
package com.dradatec.karamna;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer, in the background and shared by all screens. Screens bind to
 * it for its state and send it intents (the actions below) to play, pause, stop, skip and seek.
 * It tells them of changes with local broadcasts, and shows a notification with controls while a
 * track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped is the initial state and the state after stop or an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.dradatec.karamna.audio.action.PLAY";
    static final String ACTION_START = "com.dradatec.karamna.audio.action.START";
    static final String ACTION_PAUSE = "com.dradatec.karamna.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dradatec.karamna.audio.action.STOP";
    static final String ACTION_NEXT = "com.dradatec.karamna.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.dradatec.karamna.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.dradatec.karamna.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.dradatec.karamna.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_SEEK_TO = "com.dradatec.karamna.extra.SEEK_TO";
    static final String BROADCAST_STATE_CHANGED = "com.dradatec.karamna.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.dradatec.karamna.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.dradatec.karamna.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.dradatec.karamna.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which a loaded or expanded playlist is handed to. */
    private static AudioService instance;

    /** Position in milliseconds at which the next track starts; used once. */
    public int startPosition;
    /** Sent with each state broadcast: 0 for audio lists, 2 for podcasts. */
    public int playerType;

    /**
     * Main-looper handler that moves playlist hand-offs from whatever thread calls
     * onPlaylistLoaded onto the thread that runs intents and the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by setDataSource: true only for an http(s) uri played without a cached copy.
     */
    private boolean streaming;
    /** A track to play once the playlist of this id is loaded; see onPlaylistLoaded. */
    private boolean autoPlay;
    /**
     * Id of the playlist being loaded for a start request; cleared once its track is played.
     */
    private String pendingPlaylistId;
    /**
     * Index asked for with that load; -1 means none, which playPending turns into 0.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static onPlaylistLoaded can reach the running service; onDestroy clears
        // it only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; below that the notification is built without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service, so clients call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before the service goes away, freeing its native resources.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) || ACTION_START.equals(action)) {
            // Missing extras keep the current player type and start position, so a plain play
            // request does not reset them.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            startPosition = intent.getIntExtra(EXTRA_SEEK_TO, startPosition);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: while holding playlist "a", a request for "b" at index 3 sets
            // pendingPlaylistId "b" and pendingTrackIndex 3, and nothing plays until "b" arrives.
            // A request for "a" at index 3 skips loading and plays index 3 at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded from its file first, and played in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // With no load intent in the extras, autoPlay stays true and the track
                        // plays whenever a playlist with this id is handed over.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent turns auto play off, so a playlist of this id
                        // that arrives later is not played.
                        autoPlay = false;
                    }
                }
            } else if (index >= 0) {
                // An explicit index wins over resume: the track is loaded again and starts from
                // startPosition instead of continuing.
                play(index);
            } else if (state == PlaybackState.Paused) {
                resume();
            } else if (state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
                // From Stopped, playback restarts at the playlist's current index; Math.max turns
                // a current index of -1 into the first track.
                play(Math.max(0, playlist.getCurrentIndex()));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to replay the
        // last intent.
        return START_NOT_STICKY;
    }

    /** Hands a playlist read from a file to the running service, which plays a track waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once, so the null check and the post use the same instance even if
        // onDestroy clears the field in between.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted so the playlist swap and play run on the main thread, like intents and player
            // callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist goes the same way and starts only if it is the pending one.
        onPlaylistLoaded(expanded);
    }

    private void playPending(Playlist loaded) {
        // A playlist with another id, or one that arrives after auto play was turned off, is
        // ignored and the current playlist is kept.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(Math.max(0, pendingTrackIndex));
        }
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playing track keeps playing; the new playlist's current track is the one it plays next. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist gets the current state at once, since setState updates only the
            // playlist held at that time.
            playlist.playbackState = state;
        }
    }

    /** Whether a track waiting for its playlist to load is played when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        // currentItem stays set after stop, so the state check is what hides it.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** True while the track plays from the network rather than from a file or asset. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public AudioItem getCurrentItem() {
        return hasTrack() ? currentItem : null;
    }

    /** The loaded track's title, or its address when it has none; empty when stopped. */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Length of the track in milliseconds, or -1 when not known (not prepared, or live). */
    public int getDuration() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            int duration = player.getDuration();
            // A reported length of 0 or less becomes -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    public int getCurrentPosition() {
        // Only a prepared player is asked; while Preparing or Stopped the answer is -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            // Receivers get the requested position and the track's uri, not the position the
            // player reaches after seeking.
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra("com.dradatec.karamna.extra.SEEK_POSITION", millis)
                    .putExtra("com.dradatec.karamna.extra.FILE", currentItem.uri));
        }
    }

    /** Loads and starts the track at this index of the playlist. */
    void play(int index) {
        // With no playlist or an invalid index, the current track keeps playing untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before a new one is made, so only one is held at a time. Its
        // late callbacks are dropped by the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, currentItem);
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // can move the state to Playing.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_unable_to_play, currentItem.title));
        }
    }

    /** An asset from the playlist's folder, a downloaded copy from the cache, or the address. */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Example: folder "music" and uri "song.mp3" open the asset "music/song.mp3"; with no
            // folder, the uri itself is the asset path.
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                // Offset and length are needed because an asset descriptor points into the APK
                // rather than at a file of its own.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            }
            return;
        }
        // The cached copy's path is computed from the uri. A remote track whose copy exists is
        // played from disk and does not count as streaming.
        File cached = new File(AudioCacheMap.createFilePath(item.uri));
        if (CachePreferences.isCacheEnabled() && item.isRemote() && cached.exists()) {
            player.setDataSource(cached.getPath());
            return;
        }
        // Any other uri goes to MediaPlayer as given; only an http(s) one counts as streaming.
        streaming = item.isRemote();
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that was already replaced or released is ignored.
        if (mp != player) {
            return;
        }
        if (startPosition > 0) {
            // The seek is done before start, so playback begins at the saved position.
            mp.seekTo(startPosition);
        }
        // Reset after every prepare, so a saved position applies to one track only.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance returns true, the playlist's current index is the track to play next; false
        // stops playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a stale player are swallowed.
        if (mp == player && currentItem != null) {
            fail(getString(R.string.error_unable_to_play, currentItem.title));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void pause() {
        // Pause acts only while Playing; any other state is left as it is.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    public void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    public void stop() {
        // The player is released even when already stopped; the broadcasts go out only on a real
        // change.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
    }

    /** Plays the next track in play order; a user's next goes on past a repeated track. */
    public void next() {
        // If advance returns false, nothing changes and the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    public void previous() {
        if (playlist != null) {
            // The playlist moves its own current index, and that index is then played; play
            // ignores an index the playlist calls invalid.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
    }

    private void fail(String message) {
        releasePlayer();
        // Stopped is set and broadcast even if it already was the state, and the error follows, so
        // listeners reset before they show the message.
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra("com.dradatec.karamna.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Each state change is sent with the player type and the current item, which is the last
        // loaded item even when stopping.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra("com.dradatec.karamna.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra("com.dradatec.karamna.extra.CURRENT_ITEM", currentItem));
        // The notification follows every state change, which also moves the service into and out
        // of the foreground.
        updateNotification();
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** While a track is loaded the service stays in the foreground with its controls. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true removes the notification as the service leaves the foreground.
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.previous), control(ACTION_PREVIOUS));
        // A paused track offers ACTION_START, which onStartCommand treats like PLAY: from Paused
        // it resumes.
        if (state == PlaybackState.Paused) {
            builder.addAction(R.drawable.ic_play_arrow_black_24dp, getString(R.string.play), control(ACTION_START));
        } else {
            builder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.pause), control(ACTION_PAUSE));
        }
        builder.addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.next), control(ACTION_NEXT))
                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.stop), control(ACTION_STOP));
        // The content intent reopens the playlist's owner activity by class name; with no owner,
        // the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null && playlist.ownerClassName.length() > 0) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Calling startForeground again with the same id updates the shown notification in place.
        startForeground(NOTIFICATION_ID, notification);
    }

    private PendingIntent control(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Each control uses its action's hash as the request code. FLAG_IMMUTABLE keeps the intent
        // as built.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
