package com.dormeria.djtiktok2020;

/**
 * Load callback bound to one activity and one AudioItem.
 */
final class AudioplayerActivity$16
	implements TrackLoader.LoadCallback
{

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
	/// <summary>
	/// The item that the callback will use to connect back to the audio client
	/// </summary>
	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;
	
	AudioplayerActivity$16(
			AudioplayerActivity audio,
			AudioItem item) {
		audioplayer = audio;
		audioItem = item;
	}
}
