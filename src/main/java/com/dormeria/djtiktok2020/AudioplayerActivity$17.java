package com.dormeria.djtiktok2020;

/**
 * Callback that fills the info fields from the loaded track info and then shows the info dialog.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback {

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
	/// <summary>
	/// The item that the callback will use to connect back to the audio client
	/// </summary>
	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;
	
	AudioplayerActivity$17(
			AudioplayerActivity audio,
			AudioItem item) {
		audioplayer = audio;
		audioItem = item;
	}
}
