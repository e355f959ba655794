package com.dormeria.djtiktok2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen: a grid of the playlist's tracks and the info dialog of the tapped
 * track. Its playlist is loaded from PLAYLIST_FILE; when there is none yet it is expanded from
 * the app's string arrays and saved there.
 */
public class AudioplayerActivity extends Activity {

    static final String PLAYLIST_FILE = "audioplayer_playlist.json";

    // the message of the last track that could not be loaded
    String lastErrorMessage;
    // the fields shown by the track info dialog (2)
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    // whether the info dialog has a track's info to show
    boolean hasTrackInfo;

    private final List<AudioItem> tracks = new ArrayList<>();
    private AudioItem selectedItem;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> trackAdapter;
    private AlertDialog infoDialog;
    private ImageButton trackInfoButton;
    private View trackInfoRefreshButton;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                trackAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackGrid = findViewById(R.id.track_grid);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.grid_columns)));
        trackAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                        android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedItem = item;
                        trackInfoRefreshButton.setVisibility(View.VISIBLE);
                        loadTrack(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackGrid.setAdapter(trackAdapter);

        trackInfoButton = findViewById(R.id.track_info_button);
        trackInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasTrackInfo) {
                    showDialog(2);
                }
            }
        });
        trackInfoRefreshButton = findViewById(R.id.track_info_refresh_button);
        trackInfoRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedItem != null) {
                    loadTrack(selectedItem);
                }
            }
        });
        updateTrackInfoButtonResource();

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Expands the app's own tracks into a new playlist and saves it, so the next start loads it.
     */
    private void expandPlaylist() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("audioplayer", getString(R.string.app_name)));
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void loadTrack(AudioItem item) {
        TrackLoader.load(item, new TrackLoadCallback(this, item));
    }

    /**
     * Shows the waiting dialog, then the info dialog once the track's info is read off the main
     * thread. A track that isn't a local file shows the item's title and description only.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        showDialog(3);
        if (!track.isLocal()) {
            new ItemInfoRunnable(this, item).run();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = track.readTrackInfo();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoLoadedCallback(AudioplayerActivity.this, item).onTrackInfoLoaded(trackInfo);
                        }
                    });
                } catch (RuntimeException | IOException e) {
                    runOnUiThread(new TrackInfoErrorRunnable(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    void removeTrackInfoRefreshButton() {
        trackInfoRefreshButton.setVisibility(View.GONE);
    }

    void updateInfoDialog() {
        if (infoDialog != null) {
            infoDialog.setMessage(getInfoText());
        }
    }

    void updateTrackInfoButtonResource() {
        trackInfoButton.setImageResource(hasTrackInfo ? R.drawable.track_info : R.drawable.track_info_none);
    }

    private String getInfoText() {
        return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoComment, infoDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        } else if (id == 3) {
            ProgressDialog waitingDialog = new ProgressDialog(this);
            waitingDialog.setIndeterminate(true);
            waitingDialog.setMessage(getString(R.string.please_wait));
            return waitingDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Load callback bound to one activity and one AudioItem.
     */
    static final class TrackLoadCallback implements TrackLoader.LoadCallback {

        @Override
        public final void onTrackLoaded(
                Track track) {
            audioplayer.showTrackInfo(
                    audioItem,
                    track);
        }

        @Override
        public final void onError(
                String errorMessage,
                int errorCode) {
            // keep the message only for these error codes
            switch (errorCode) {
            // Only error codes -3 and -1 store the message. Other codes, and successful loads, leave
            // lastErrorMessage unchanged.
            case -3:
            case -1:
                audioplayer.lastErrorMessage = errorMessage;
                break;
            default:
                break;
            }

        }
        /**
         * The item that the callback will use to connect back to the audio client
         */
        final AudioplayerActivity audioplayer;
        final AudioItem audioItem;

        TrackLoadCallback(
                AudioplayerActivity audio,
                AudioItem item) {
            audioplayer = audio;
            audioItem = item;
        }
    }

    /**
     * Callback that fills the info fields from the loaded track info and then shows the info dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        /**
         * When the track info is returned, remove the waiting dialog and show
         * up the dialog showing the track info
         * @param trackInfo The track info
         */
        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // remove the waiting dialog
            audioplayer.removeDialog(3);
            // remove the refresh button from the parent audio activity
            audioplayer.removeTrackInfoRefreshButton();
            // Title and description always come from the AudioItem. Only artist, album and genre come
            // from trackInfo.
            audioplayer.infoTitle = audioItem.title;
            // test that the track info is non-null
            if (null != trackInfo) {
                audioplayer.infoArtist = trackInfo.artist;
                audioplayer.infoAlbum = trackInfo.album;
                audioplayer.infoGenre = trackInfo.genre;
            } else {
                // A null trackInfo still opens the dialog, with these fields blanked so values from an
                // earlier track are replaced.
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoGenre = "";
            }
            // The comment is always cleared. All fields are set before updateInfoDialog so that the
            // dialog shows them.
            audioplayer.infoComment = "";
            audioplayer.infoDescription = audioItem.description;
            // update the dialog
            audioplayer.updateInfoDialog();
            // set the track info flag in the audio activity
            audioplayer.hasTrackInfo = true;
            // update the track info button
            audioplayer.updateTrackInfoButtonResource();
            // show the track info dialog
            audioplayer.showDialog(2);
        }
        /**
         * The item that the callback will use to connect back to the audio client
         */
        final AudioplayerActivity audioplayer;
        final AudioItem audioItem;

        TrackInfoLoadedCallback(
                AudioplayerActivity audio,
                AudioItem item) {
            audioplayer = audio;
            audioItem = item;
        }
    }

    /**
     * Runnable that shows the info dialog using only the item's title and description.
     */
    static final class ItemInfoRunnable implements Runnable {
        /**
         * The item that the runnable will use to connect back to the audio client
         */
        final AudioplayerActivity audioplayer;
        final AudioItem audioItem;

        ItemInfoRunnable(
                AudioplayerActivity audio,
                AudioItem item) {
            audioplayer = audio;
            audioItem = item;
        }

        @Override
        public final void run() {
            // remove the waiting dialog
            audioplayer.removeDialog(3);
            // remove the refresh button from the parent audio activity
            audioplayer.removeTrackInfoRefreshButton();
            // update the track info button
            audioplayer.updateTrackInfoButtonResource();
            // Every track-specific field is blanked, so nothing from an earlier track remains.
            audioplayer.infoTitle = audioItem.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            audioplayer.infoComment = "";
            audioplayer.infoDescription = audioItem.description;
            // update the dialog
            audioplayer.updateInfoDialog();
            // set the track info flag in the audio activity
            audioplayer.hasTrackInfo = true;
            // show it
            audioplayer.showDialog(2);
        }
    }

    /**
     * Runnable that closes the waiting dialog and reports failure. It leaves hasTrackInfo and the info
     * fields untouched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        @Override
        public final void run() {
            // remove the waiting dialog
            audioplayer.removeDialog(3);
            // show a Toast that it's not available
            Toast.makeText(
                    audioplayer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
        /**
         * The item that the runnable will use to connect back to the audio client
         */
        final AudioplayerActivity audioplayer;

        /**
         * Constructor
         * @param audio the activity to report to
         */
        TrackInfoErrorRunnable(
                AudioplayerActivity audio) {
            // The activity doubles as the Context for the Toast.
            audioplayer = audio;
        }

    }
}
