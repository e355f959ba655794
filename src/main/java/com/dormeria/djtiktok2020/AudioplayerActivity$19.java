package com.dormeria.djtiktok2020;

import android.widget.Toast;

/**
 * Runnable that closes the waiting dialog and reports failure. It leaves hasTrackInfo and the info
 * fields untouched.
 */
final class AudioplayerActivity$19 implements Runnable {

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
	/// <summary>
	/// The item that the runnable will use to connect back to the audio client
	/// </summary>
	final AudioplayerActivity audioplayer;
	
	/**
	 * Constructor
	 * @param audio the activity to report to
	 */
	AudioplayerActivity$19(
			AudioplayerActivity audio) {
		// The activity doubles as the Context for the Toast.
		audioplayer = audio;
	}

}
