/*
 * Plays a local video file full screen with the system playback controls, on top of MemoStep6Base.
 * The file path comes from the intent extra and is checked before any view is set up. The screen
 * closes itself when the path is missing or unreadable, when playback ends and when the player
 * reports an error. The playback position lives in one field: onPause writes it,
 * onSaveInstanceState stores it, and onCreate and onResume seek back to it, so playback goes on
 * where it stopped after a pause or a recreation.
 */
package de.tellalin.TellaLin_android.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import de.tellalin.TellaLin_android.MemoStep6Base;
import de.tellalin.tellalin_android_2.R;

import java.io.File;

/**
 * Plays the video file in the "fullAudioFilePath" extra full screen, with the system playback
 * controls. The screen closes when the video has ended or cannot be played.
 */
public class VideoFullScreenActivity extends MemoStep6Base {

	private VideoView videoView;
	/**
	 * Milliseconds into the video; it stays 0 on a first start and is restored from the saved
	 * state on a recreation.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_fullscreen);

		String filePath = getIntent().getStringExtra("fullAudioFilePath");
		// On this early return videoView stays null, which is why onPause and onResume check it
		// before use.
		if (filePath == null || !new File(filePath).canRead()) {
			Toast.makeText(this, "Die Datei kann nicht gelesen werden.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (savedInstanceState != null) {
			// Only a recreated screen has saved state; a fresh start plays from the beginning.
			position = savedInstanceState.getInt("position", 0);
		}

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoFullScreenActivity.this, "Das Video kann nicht abgespielt werden.", Toast.LENGTH_LONG).show();
				finish();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own on top of the toast.
				return true;
			}
		});
		videoView.setVideoURI(Uri.fromFile(new File(filePath)));
		// The seek comes before start, so a recreated screen goes on from the saved position and
		// not from 0.
		videoView.seekTo(position);
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null) {
			// The position is read before pausing, so the next onResume and onSaveInstanceState
			// get the latest value.
			position = videoView.getCurrentPosition();
			videoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback restarts only when it is not already running, and from the position taken in
		// onPause.
		if (videoView != null && !videoView.isPlaying()) {
			videoView.seekTo(position);
			videoView.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
	}
}
