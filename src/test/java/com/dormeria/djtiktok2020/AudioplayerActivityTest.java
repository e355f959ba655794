/*
 * Drives AudioplayerActivity under Robolectric. Each test builds the activity, lets
 * StartedServices run the intent services it started, and then checks the track grid, the info
 * dialog or the toast. The current playlist is static on AudioplayerPlaylistManager, so setUp
 * clears it and every start goes through the service again. Tapping tests first save a one-track
 * playlist under PLAYLIST_FILE, so the activity loads that file instead of expanding its resource
 * arrays. They then wait for the track-info read to end in either track info or a toast.
 */
package com.dormeria.djtiktok2020;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    private AudioplayerActivity activity;

    @Before
    public void setUp() {
        // The playlist is held in a static, so without this line it would carry over from an
        // earlier test in the same run.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    private RecyclerView start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // laid out before it is looked up.
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The activity only queues service intents; runAll runs each one and idles the main
        // looper, so the playlist broadcasts reach the activity before the grid is read.
        StartedServices.runAll();
        return activity.findViewById(R.id.track_grid);
    }

    /**
     * Starts with a saved playlist of one track, tapped.
     */
    private void tapTrack(String file) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(file, "Song", "A song", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(),
                AudioplayerActivity.PLAYLIST_FILE);
        // The saved playlist has one track, so the first child is that track.
        start().getChildAt(0).performClick();
        // The track-info read finishes on another thread, so this polls for up to five seconds.
        // Either track info or any toast ends the wait, which lets the failure cases stop early
        // too.
        StartedServices.waitFor(() -> activity.hasTrackInfo || ShadowToast.getLatestToast() != null);
    }

    private String infoDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the latest dialog was already dismissed, rather than reading stale
        // text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String localTrack() throws Exception {
        // A real file is needed for the local cases, because a path that does not exist ends in
        // "File not found", as the missing-file test shows.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        return file.getPath();
    }

    @Test
    public void firstStartShowsExpandedTracksAndSecondStartLoadsTheSavedFile() throws Exception {
        RecyclerView grid = start();
        // No saved file exists on the first start, so the two tracks come from the resource
        // arrays, and the activity then writes PLAYLIST_FILE.
        assertEquals(2, grid.getChildCount());
        assertEquals("Track 1", ((TextView) grid.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Placeholder track two", ((TextView) grid.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());

        // Clearing the static playlist makes the second start read the file just written; FRESH
        // shows that it was loaded rather than expanded again.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        grid = start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(activity));
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void httpTrackShowsTitleAndDescriptionOnly() throws Exception {
        tapTrack("http://localhost/song.mp3");
        // An http path yields no tags, so every tag line stays empty and only the playlist's title
        // and description are filled in.
        assertEquals("Title: Song\nArtist: \nAlbum: \nGenre: \nComment: \nDescription: A song", infoDialogText());
    }

    @Test
    public void localTrackShowsItsTagsBesideTitleAndDescription() throws Exception {
        String path = localTrack();
        // The shadow retriever returns these values for this path. Comment stays empty because no
        // value is registered for it.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
        tapTrack(path);
        assertEquals("Title: Song\nArtist: The Artist\nAlbum: The Album\nGenre: Dance\nComment: \nDescription: A song",
                infoDialogText());
        // After a successful read the refresh button stays hidden; the next test shows it appears
        // after a failed read.
        assertFalse(activity.findViewById(R.id.track_info_refresh_button).isShown());
    }

    @Test
    public void failingReadShowsTheToast() throws Exception {
        String path = localTrack();
        // Keyed by the same DataSource, this makes reading the file throw, which ends in the toast
        // with hasTrackInfo still false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));
        tapTrack(path);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.hasTrackInfo);
        assertTrue(activity.findViewById(R.id.track_info_refresh_button).isShown());
    }

    @Test
    public void missingFileKeepsTheMessage() throws Exception {
        tapTrack("/no/such/track.mp3");
        // No dialog opens for a missing file, so the error is checked through lastErrorMessage.
        assertEquals("File not found: /no/such/track.mp3", activity.lastErrorMessage);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void widerScreenGetsMoreColumns() throws Exception {
        // Qualifiers must be set before start() so that the new activity is created at that width;
        // 320dp wide gives two columns.
        RuntimeEnvironment.setQualifiers("w320dp-h640dp");
        int narrow = ((GridLayoutManager) start().getLayoutManager()).getSpanCount();
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
        RecyclerView grid = start();
        int wide = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        assertEquals(2, narrow);
        assertTrue(wide > narrow);

        // Detaching and reattaching the grid checks that the wide span count survives a re-layout
        // instead of being recomputed.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(wide, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
