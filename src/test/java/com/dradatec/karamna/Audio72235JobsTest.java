package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio72235 screen, each from the screen as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio72235JobsTest {
    /**
     * Row 1's track as the tests use it. The cache service keys that track's download state and
     * cached file by this exact string.
     */
    private static final String REMOTE_TRACK = "http://127.0.0.1:18089/sample_2.mp3";
    private Host host;
    private ActivityController<Audio72235> controller;
    private Audio72235 activity;
    private RecyclerView list;
    /**
     * Taken from the host before any screen opens, so each wait and assertion reads the same
     * service the screen controls.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Called again after a destroy in some tests. Each call replaces controller, activity and
     * list.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio72235.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        // Exactly three rows: two tracks and the live stream in row 2, as the later tests use
        // them.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The list is measured and then laid out 4000 pixels tall, so all three rows become child
        // views. Without this, getChildAt returns null, and with fewer rows fitting, the child
        // index would stop matching the position.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void playRow(int position) throws Exception {
        // Clicks the row's view and then waits until the service plays that position. Both checks
        // are needed because an earlier track may still be playing.
        list.getChildAt(position).performClick();
        host.waitUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(position));
    }

    /** Opens the row's context menu as a long press does and picks the item of this group. */
    private void pickFromContextMenu(int position, int group) throws Exception {
        // Filled by the row view's createContextMenu, so the menu holds exactly what a long press
        // would offer for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(position).createContextMenu(menu);
        MenuItem picked = null;
        // If several items share the group, the last one found is picked.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        // Fails with the group in the message when the screen offers no item of that kind for the
        // row.
        assertNotNull("no context menu item of group " + group, picked);
        activity.onContextItemSelected(picked);
        // Lets the work the selection started run before the caller checks its effects.
        host.run();
    }

    /** A context menu item that the screen handles but does not offer. */
    private void selectContextItem(int position, int group) {
        // The row position goes in as the item id. This reaches handlers that the row's real menu
        // does not list.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private Dialog trackInfoDialog() throws Exception {
        // Requires a title_text view so that another dialog, such as a confirmation, does not
        // count as the track-info dialog.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", which lets a test check that a part of the dialog is left
        // out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void transportControlsActOnTheServiceAndFollowItsBroadcasts() throws Exception {
        open();
        playRow(0);
        // Row 0's title must reach the screen once the service plays it.
        assertEquals("Morning Song", text(R.id.track_title));
        // The total of 180000 ms becomes 180 s, which is 3 minutes and 0 seconds, so TimeFormatter
        // gives "3:00".
        assertEquals("3:00", text(R.id.time_total));

        // Next moves from index 0 to index 1, and the title follows.
        activity.findViewById(R.id.next).performClick();
        host.waitUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
        assertEquals("Evening Song", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.waitUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(0));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag does, with fromUser true and progress 60000
        // ms, which formats as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals("1:00", text(R.id.time_current));
        // At least, not equal, because playback keeps moving after the seek.
        assertTrue(service.getCurrentPosition() >= 60000);

        activity.findViewById(R.id.pause).performClick();
        host.waitUntil(() -> service.isPaused());
        // Pausing swaps the visible button from pause to play, and play swaps it back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.waitUntil(() -> service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // Stop is in the options menu, not among the buttons.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.waitUntil(() -> service.isStopped());
        // After a stop, the title shows the no_track text and the time is back at "0:00".
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void notificationControlsActOnTheService() throws Exception {
        open();
        playRow(0);
        // The service's latest foreground notification carries the current track's title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Song", notification.extras.getString(Notification.EXTRA_TITLE));
        // Sends the action's PendingIntent as a tap would. Action 1 toggles pause and play, action
        // 2 moves to the next track and action 3 stops.
        notification.actions[1].actionIntent.send();
        host.waitUntil(() -> service.isPaused());
        // The notification is read again because each state change posts a new one.
        shadowOf(service).getLastForegroundNotification().actions[1].actionIntent.send();
        host.waitUntil(() -> service.isPlaying());
        shadowOf(service).getLastForegroundNotification().actions[2].actionIntent.send();
        host.waitUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
        shadowOf(service).getLastForegroundNotification().actions[3].actionIntent.send();
        host.waitUntil(() -> service.isStopped());
        // A stop from the notification also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void shuffleAndRepeatAreToastedKeptAndReadBackOnTheNextStart() throws Exception {
        open();
        // Each indicator tap toasts the new mode.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The first repeat tap toasts "repeating current song" and the second toasts "repeating
        // all songs".
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The menu items set a mode directly, overriding the taps above.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        SharedPreferences prefs = activity.getSharedPreferences(Audio72235.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // The modes are stored by enum name, SEQUENTIAL and ONE_TRACK, under the screen's
        // preference keys.
        assertEquals("SEQUENTIAL", prefs.getString(Audio72235.PREF_PLAYLIST_MODE, null));
        assertEquals("ONE_TRACK", prefs.getString(Audio72235.PREF_REPEAT_MODE, null));
        // The screen is destroyed so that the next open() has to read the modes back from the
        // preferences.
        controller.pause().stop().destroy();

        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing the menu marks the stored modes as checked.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        playRow(0);
        // The stored repeat mode reaches the service once a row plays.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The retriever is told an asset's tags by the file and offset that its descriptor reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Reads the descriptor's private int fd so that its file can be found under
                // /proc/self/fd.
                Field field = fd.getClass().getDeclaredField("fd");
                field.setAccessible(true);
                // The key is the file path, "@", and the offset, the same pair the screen's
                // retriever gets when it opens sample_1.mp3.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
            } catch (Exception e) {
                // A descriptor that cannot be read fails the test here instead of registering tags
                // that nothing would match.
                throw new AssertionError(e);
            }
        });
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample_1.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // These tags are registered before open(), so they are in place before the screen first
        // reads row 0.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karamna Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        open();
        // The metadata group of row 0's real context menu opens the track-info dialog.
        pickFromContextMenu(0, Audio72235.CONTEXT_MENU_GROUP_METADATA);
        Dialog dialog = trackInfoDialog();
        assertEquals("Morning Song", text(dialog, R.id.title_text));
        assertEquals("First Light", text(dialog, R.id.album_text));
        assertEquals("Karamna Choir", text(dialog, R.id.artist_text));
        assertEquals("2016", text(dialog, R.id.year_text));
        // The description comes from the playlist row, not from the file's tags.
        assertEquals("Sung at dawn", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception {
        open();
        // Row 2 is the live stream, so its info comes from the served Shoutcast status page and
        // not from file tags.
        pickFromContextMenu(2, Audio72235.CONTEXT_MENU_GROUP_METADATA);
        Dialog dialog = trackInfoDialog();
        // The screen joins lines with the platform's line separator, so the expected text is built
        // with it too.
        String separator = System.getProperty("line.separator");
        // The stream's name, a blank line, then the song title. The title keeps its comma because
        // TrackMetadata2.parse splits into at most seven fields, so everything after the sixth
        // comma stays in the title.
        assertEquals("Karamna Radio Live" + separator + separator + "Wedding Song, Karamna Choir", text(dialog, R.id.title_text));
        // The status block opens with the online line and then the listener line formatted with 12
        // and 9 from the served page.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online) + separator
                + activity.getString(R.string.metadata_current_listeners, 12, 9)));
        // It ends with the bitrate line, formatted with 128.
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAStreamWithoutStatusPageShowsItsTitleOnly() throws Exception {
        // Serving null for /7.html leaves the stream without a usable status page.
        host.serve("/7.html", null);
        open();
        pickFromContextMenu(2, Audio72235.CONTEXT_MENU_GROUP_METADATA);
        Dialog dialog = trackInfoDialog();
        // Without a status page, the title is the stream's name alone and the status view is
        // empty.
        assertEquals("Karamna Radio Live", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // The screen stores in lastBadHtml the stream whose status it could not read.
        assertEquals("http://127.0.0.1:18089/live", activity.lastBadHtml);
    }

    @Test
    public void downloadPlaysTheCachedFileAfterAndDeleteRemovesIt() throws Exception {
        open();
        // AudioCacheMap.createFilePath gives the path the cache writes for this URL, so the test
        // can check the file directly.
        File cached = new File(AudioCacheMap.createFilePath(REMOTE_TRACK));
        // The download group is handled without being offered in the menu. It downloads row 1 and
        // then plays it from the cache, so the service is not streaming.
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_DOWNLOAD);
        host.waitUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(1));
        assertTrue(cached.exists());
        assertFalse(service.isStreaming());
        assertTrue(host.service(AudioCacheService.class).isDownloaded(REMOTE_TRACK));

        // Removing the track from the cache deletes the file and clears its downloaded state. Both
        // are awaited because the removal is not immediate.
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE);
        host.waitUntil(() -> !cached.exists() && !host.service(AudioCacheService.class).isDownloaded(REMOTE_TRACK));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Thirty kilobytes take three seconds, so the download still runs when the cancel comes.
        host.serve("/sample_2.mp3", "x".repeat(30 * 1024));
        // Marks the path as slow on the host, so the three-second download is still running when
        // the cancel arrives.
        host.slow("/sample_2.mp3");
        open();
        // The cache service is fetched after open(), the point at which the download requests
        // reach it.
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The downloader says CANCELLED once, from its worker, when the download has ended.
        List<Intent> cancelled = new ArrayList<>();
        // CATEGORY_DEFAULT is added because an intent matches a filter only if the filter lists
        // every category the intent carries.
        IntentFilter filter = new IntentFilter("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        }, filter);
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_DOWNLOAD_2);
        // The cancel is sent only after the state shows DOWNLOADING, so a running download is what
        // gets stopped.
        host.waitUntil(() -> cache.getState(REMOTE_TRACK) == CacheItem.CacheState.DOWNLOADING);
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_STOP_DOWNLOAD);
        // The state turns to CANCELLED before the broadcast is counted.
        host.waitUntil(() -> cache.getState(REMOTE_TRACK) == CacheItem.CacheState.CANCELLED);
        // Exactly one CANCELLED broadcast must arrive.
        host.waitUntil(() -> cancelled.size() == 1);
        // A cancelled download leaves no partial file at the cache path.
        assertFalse(new File(AudioCacheMap.createFilePath(REMOTE_TRACK)).exists());
    }

    @Test
    public void downloadingACachedTrackAgainLeavesNoDownloadNotification() throws Exception {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The first request downloads the track. The wait needs both the finished download and the
        // end of the service's foreground state.
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_DOWNLOAD_2);
        host.waitUntil(() -> cache.isDownloaded(REMOTE_TRACK) && shadowOf(cache).isForegroundStopped());
        // Asking again for a track that is already READY must not start a new download or bring
        // back a foreground notification.
        selectContextItem(1, Audio72235.CONTEXT_MENU_GROUP_DOWNLOAD_2);
        assertEquals(CacheItem.CacheState.READY, cache.getState(REMOTE_TRACK));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void setAsRingtoneAsksToWriteSettingsThenForStorageThenSetsIt() throws Exception {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is set to MODE_ERRORED, so the app cannot write system settings and the
        // screen has to ask for that first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.dradatec.karamna", AppOpsManager.MODE_ERRORED);
        open();
        pickFromContextMenu(0, Audio72235.CONTEXT_MENU_GROUP_RINGTONE);
        // The screen first shows a confirmation, and its positive button leads to the system
        // settings page.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The data names this package, so the settings page opens for this app.
        assertEquals("package:com.dradatec.karamna", settings.getDataString());

        // The permission is granted before the result comes back, so on the result the screen
        // moves on to asking for storage with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.dradatec.karamna", AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Once storage is granted, the screen copies sample_1.mp3 into the public Ringtones folder
        // and sets it as the system ringtone.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // The ringtone setting is awaited because the copy and the setting happen after the
        // permission result.
        host.waitUntil(() -> Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sample_1.mp3").exists());
    }

    @Test
    public void setAsAlarmWithoutExternalStorageSaysSo() throws Exception {
        open();
        // Storage permission is granted, so the only thing that fails is the unmounted storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pickFromContextMenu(0, Audio72235.CONTEXT_MENU_GROUP_ALARM);
        // The message names which sound could not be set, here the alarm sound.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPlaylistIsLoadedAndRefreshExpandsTheRemotePlaylistAgainAndSavesIt() throws Exception {
        open();
        // The playlist file is written after the first load. The test waits for it before closing
        // the screen.
        File saved = activity.getFileStreamPath(Audio72235.FILENAME_PLAYLIST);
        host.waitUntil(() -> saved.exists());
        controller.pause().stop().destroy();

        // The served m3u now lists Night Radio. If the screen fetched the playlist again instead
        // of loading the saved file, row 2 would change at once.
        host.serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://127.0.0.1:18089/night\n");
        open();
        // Row 2 still shows the saved entry, which shows that it came from the file.
        assertEquals("Karamna Radio Live", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);

        // Refresh fetches the remote playlist again, expands it into row 2, and rewrites the saved
        // file with the new entry.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.waitUntil(() -> "Night Radio".equals(((PlaylistAdapter) list.getAdapter()).getItem(2).title));
        host.waitUntil(() -> new String(Files.readAllBytes(saved.toPath())).contains("Night Radio"));
    }

    @Test
    public void rotationKeepsTheTitleAndTheOpenTrackInfo() throws Exception {
        open();
        // Row 0 plays, so after the rotation the title has to come back from the service's current
        // track.
        playRow(0);
        pickFromContextMenu(2, Audio72235.CONTEXT_MENU_GROUP_METADATA);
        trackInfoDialog();
        // Recreating with the track-info dialog open checks that both the title and the dialog
        // survive.
        controller.recreate();
        activity = controller.get();
        host.waitUntil(() -> "Morning Song".equals(text(R.id.track_title)));
        // The recreated screen still has its showingTrackInfo flag set, and it shows row 2's info
        // again.
        assertTrue(activity.showingTrackInfo);
        assertTrue(text(trackInfoDialog(), R.id.title_text).startsWith("Karamna Radio Live"));
    }
}
