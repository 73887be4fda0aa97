/*
 * Checks that the Audio449852 screen's track-info dialog shows row 1's own title, "The Press",
 * when that row's file cannot be opened, and not a title or tags from row 0. setUp registers tags
 * for sample_2.mp3, opens the screen and waits for at least two rows. The test reads row 0's info
 * through the screen's trackInfoArtist field, then drops the dialog and points row 1 at an asset
 * the app does not have. The new dialog must show the playlist's title and description, with
 * artist, album and year empty.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The track info of the Audio449852 screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio449852Test {
    /**
     * The group id that the screen's onContextItemSelected treats as "track info". It must match
     * the screen.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private Host host;
    /**
     * Kept as a field because both setUp and the test go through the same activity.
     */
    private ActivityController<Audio449852> controller;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The retriever is told an asset's tags by the file and offset that its descriptor reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Reads the private int fd of the descriptor so that the file it reads can be
                // found under /proc/self/fd.
                Field field = fd.getClass().getDeclaredField("fd");
                field.setAccessible(true);
                // The key is the file path, "@", and the offset. The screen's own opening of
                // sample_2.mp3 gives the same pair, so the tags below reach it.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
            } catch (Exception e) {
                // A descriptor that cannot be read fails the test here instead of registering tags
                // under a key that nothing would match.
                throw new AssertionError(e);
            }
        });
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample_2.mp3");
        // Uses the asset's start offset and length within the package file, which is the same data
        // source the screen's retriever sees.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Tags exist only for sample_2.mp3. "The Press" and "Sung at the mill" that row 1 shows
        // later come from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Olive Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harvest");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karamna Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        // setup() takes the activity through create, start and resume, so loading the playlist
        // begins here.
        controller = Robolectric.buildActivity(Audio449852.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The test uses rows 0 and 1, so it waits for more than one row.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks track info from a row's context menu. */
    private void pickTrackInfo(int position) {
        // The row position goes in as the item id and the action as its group.
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(CONTEXT_MENU_GROUP_TRACK_INFO);
        controller.get().onContextItemSelected(trackInfo);
    }

    private static String text(Dialog dialog, int id) {
        // A hidden view reads as "", so the dialog may hide empty fields or leave them blank.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private AudioItem playlistItem(int position) throws Exception {
        // Reflection on the private field "playlist". Renaming that field breaks the test.
        Field field = Audio449852.class.getDeclaredField("playlist");
        field.setAccessible(true);
        // Returns the screen's own item, so setting its uri changes what the next request opens.
        return ((Playlist) field.get(controller.get())).getItem(position);
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsOwnTitleNotTheTrackShownBefore() throws Exception {
        pickTrackInfo(0);
        // Waits on the screen's trackInfoArtist field instead of the dialog's text. Once it holds
        // row 0's artist, there is a value that could leak into the next dialog.
        host.waitUntil(() -> "Karamna Choir".equals(controller.get().trackInfoArtist));
        Dialog first = ShadowDialog.getLatestDialog();
        // Cancelling closes this dialog before row 1's dialog is asked for.
        first.cancel();
        // Android prepares a managed dialog on every show, Robolectric only when it creates one: the
        // dialog is dropped so that the next show prepares it from the fields as Android would.
        controller.get().removeDialog(2);

        // The second row names an asset that the app does not hold.
        playlistItem(1).uri = "missing.mp3";
        pickTrackInfo(1);
        host.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // After removeDialog, the next show builds a new Dialog. Comparing by reference
            // against the first dialog skips the old one until the new dialog is up.
            return dialog != first && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        Dialog second = ShadowDialog.getLatestDialog();
        // The title must be row 1's own entry, not "Olive Song" kept from the first lookup.
        assertEquals("The Press", text(second, R.id.title_text));
        // The tag lines must be empty even though row 0 filled them.
        assertEquals("", text(second, R.id.artist_text));
        assertEquals("", text(second, R.id.album_text));
        assertEquals("", text(second, R.id.year_text));
        // The description comes from the playlist row, so it shows even though the file fails to
        // open.
        assertEquals("Sung at the mill", text(second, R.id.description_text));
    }
}
