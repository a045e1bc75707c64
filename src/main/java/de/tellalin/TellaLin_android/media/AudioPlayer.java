package de.tellalin.TellaLin_android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import de.tellalin.TellaLin_android.log.AppLogger;

import java.io.File;

/**
 * Plays the audio files of the cards from the media folder with one MediaPlayer at a time. A new
 * play stops the file that is still playing.
 */
public class AudioPlayer {

	private final String mediaFolder;
	private MediaPlayer mediaPlayer = null;
	private boolean paused = false;

	public AudioPlayer(String mediaFolder) {
		this.mediaFolder = mediaFolder;
	}

	/**
	 * The folder that the file names given to play are relative to.
	 */
	public String getMediaFolder() {
		return this.mediaFolder;
	}

	public boolean isPlaying() {
		try {
			return this.mediaPlayer != null && this.mediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Plays the file of the given name from the media folder. A missing or unreadable file plays
	 * nothing.
	 */
	public void play(String fileName, Context context) {
		this.stop();
		File file = new File(this.mediaFolder, fileName);
		if (!file.exists() || !file.canRead()) {
			AppLogger.logInfo("AudioPlayer", "Datei nicht gefunden: " + file.getAbsolutePath());
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, Uri.fromFile(file));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (AudioPlayer.this.mediaPlayer == mp) {
						AudioPlayer.this.stop();
					}
				}
			});
			player.prepare();
			player.start();
			this.mediaPlayer = player;
		} catch (Exception e) {
			AppLogger.logErrorWithTag("AudioPlayer", file.getAbsolutePath(), e);
			player.release();
		}
	}

	/**
	 * Pauses the playing file, or resumes a paused one.
	 */
	public void togglePlayback() {
		if (this.mediaPlayer == null) {
			return;
		}
		try {
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.pause();
				this.paused = true;
			} else if (this.paused) {
				this.mediaPlayer.start();
				this.paused = false;
			}
		} catch (IllegalStateException e) {
			AppLogger.logErrorWithTag("AudioPlayer", "", e);
		}
	}

	/**
	 * Stops playback and frees the player; a later play starts a new one.
	 */
	public void stop() {
		MediaPlayer player = this.mediaPlayer;
		this.mediaPlayer = null;
		this.paused = false;
		if (player == null) {
			return;
		}
		try {
			if (player.isPlaying()) {
				player.stop();
			}
		} catch (IllegalStateException e) {
			AppLogger.logErrorWithTag("AudioPlayer", "", e);
		}
		player.release();
	}

	public void release() {
		this.stop();
	}
}
