package com.dormeria.djtiktok2020;

/**
 * Runnable that shows the info dialog using only the item's title and description.
 */
final class AudioplayerActivity$18
	implements Runnable
{
	/// <summary>
	/// The item that the runnable will use to connect back to the audio client
	/// </summary>
	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;
	
	AudioplayerActivity$18(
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
