/*
 * Checks that the track info dialog of the Audio73627 screen shows the title, album, artist and
 * year tags of the bundled asset sample_1.mp3. setUp registers those tags with Robolectric's
 * metadata retriever, keyed by the file and offset that the asset's descriptor reads, then starts
 * the screen, waits for its list and lays it out. The test picks the track info entry from the
 * first row's context menu and waits for the dialog that holds the tag views. Host, rebuilt for
 * each test, delivers service intents and main-thread messages between the steps.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The track info of the Audio73627 screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio73627Test {
    /**
     * The track info entry is found by this group id, not by its position in the menu.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private Host host;
    /**
     * Kept so the helpers reach the same activity instance that setUp started.
     */
    private ActivityController<Audio73627> controller;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The retriever is told an asset's tags by the file and offset that its descriptor reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The descriptor's private int is read by reflection and its /proc/self/fd link
                // gives the real path, so two descriptors on the same asset yield the same
                // path@offset key.
                Field field = fd.getClass().getDeclaredField("fd");
                field.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
            } catch (Exception e) {
                // A failed lookup fails the test, rather than producing a key that matches no
                // registered tags.
                throw new AssertionError(e);
            }
        });
        // openFd gives the asset's start offset and length inside its container, the same values a
        // descriptor the app opens on this asset reads from.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample_1.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karamna Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        // The tags are registered before the activity starts, so they are in place whenever the
        // app queries the retriever.
        controller = Robolectric.buildActivity(Audio73627.class).setup();
        list = controller.get().findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Layout creates the child rows that pickTrackInfo and getChildAt(0) rely on.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Picks track info from the first row's context menu, as a long press does. */
    private void pickTrackInfo() {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // Runs the row's context menu creation, filling the builder with the entries a long press
        // would show.
        list.getChildAt(0).createContextMenu(menu);
        MenuItem picked = null;
        // The last item of the group wins; with none, assertNotNull fails.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull(picked);
        // Called directly, as a pick from a shown context menu ends in this call.
        controller.get().onContextItemSelected(picked);
    }

    private Dialog trackInfoDialog() throws Exception {
        // Requiring title_text keeps an earlier dialog without the info views from ending the
        // wait.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as an empty string, so a tag the dialog hides fails its assert.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        pickTrackInfo();
        Dialog dialog = trackInfoDialog();
        assertEquals("Morning Song", text(dialog, R.id.title_text));
        assertEquals("First Light", text(dialog, R.id.album_text));
        assertEquals("Karamna Choir", text(dialog, R.id.artist_text));
        assertEquals("2016", text(dialog, R.id.year_text));
    }
}
