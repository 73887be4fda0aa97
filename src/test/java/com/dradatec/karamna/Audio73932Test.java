/*
 * Checks that refreshing the station list, after a new entry is inserted ahead of the playing
 * stream, keeps that stream as the service's current item.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio73932Test {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aRefreshThatMovesThePlayingTrackKeepsItCurrent() throws Exception {
        Audio73932 activity = Robolectric.buildActivity(Audio73932.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The third row is the entry whose stream the wait below expects.
        list.getChildAt(2).performClick();
        AudioService service = host.service(AudioService.class);
        host.waitUntil(() -> service.isPlaying() && "http://127.0.0.1:18089/live".equals(service.getCurrentItem().uri));

        // The station list gains an entry ahead of the playing one.
        host.serve("/audio73932.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:18089/night\nTitle1=Night Radio\n"
                + "File2=http://127.0.0.1:18089/live\nTitle2=Lullaby Radio Live\n");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Waits until the refresh has reached the service's playlist.
        host.waitUntil(() -> service.getPlaylist().size() == 4);
        Playlist playing = service.getPlaylist();
        // Looking up the URI at the current index fails if the service kept an index that now
        // names another entry.
        assertEquals("http://127.0.0.1:18089/live", playing.getUri(playing.getCurrentIndex()));
    }
}
