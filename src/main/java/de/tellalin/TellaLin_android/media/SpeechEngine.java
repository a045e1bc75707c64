package de.tellalin.TellaLin_android.media;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import de.tellalin.TellaLin_android.log.AppLogger;

import java.util.Locale;

/**
 * Reads card texts aloud in one language through TextToSpeech. The engine starts asynchronously:
 * text given before it is ready is spoken as soon as it is, and a shutdown asked for while text
 * is waiting or being spoken takes effect when the speaking has ended.
 */
public class SpeechEngine implements TextToSpeech.OnInitListener {

	private final Locale locale;
	private final TextToSpeech textToSpeech;
	private boolean ready = false;
	private boolean initFailed = false;
	private int languageResult = TextToSpeech.SUCCESS;
	private String pendingText = null;
	private boolean speaking = false;
	private boolean shutdownRequested = false;
	private boolean isShutDown = false;
	private int utteranceNumber = 0;

	public SpeechEngine(Context context, Locale locale) {
		this.locale = locale;
		this.textToSpeech = new TextToSpeech(context, this);
		this.textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				SpeechEngine.this.onSpeakingEnded();
			}

			@Override
			public void onError(String utteranceId) {
				SpeechEngine.this.onSpeakingEnded();
			}
		});
	}

	@Override
	public synchronized void onInit(int status) {
		if (this.isShutDown) {
			return;
		}
		if (status == TextToSpeech.SUCCESS) {
			this.languageResult = this.textToSpeech.setLanguage(this.locale);
			this.ready = true;
		} else {
			this.initFailed = true;
		}
		String text = this.pendingText;
		this.pendingText = null;
		if (text != null && this.ready && this.isLanguageAvailable()) {
			this.speakNow(text);
		}
		if (this.shutdownRequested && !this.speaking) {
			this.shutdownNow();
		}
	}

	/**
	 * Speaks the text, replacing any text still being spoken. Returns TextToSpeech.SUCCESS (also
	 * when the text waits for the engine to start), TextToSpeech.ERROR, or
	 * TextToSpeech.LANG_NOT_SUPPORTED when the language or its voice data is missing.
	 */
	public synchronized int speak(String text) {
		if (this.isShutDown || this.initFailed) {
			return TextToSpeech.ERROR;
		}
		if (!this.ready) {
			this.pendingText = text;
			return TextToSpeech.SUCCESS;
		}
		if (!this.isLanguageAvailable()) {
			return TextToSpeech.LANG_NOT_SUPPORTED;
		}
		return this.speakNow(text);
	}

	public synchronized boolean isSpeaking() {
		if (this.isShutDown) {
			return false;
		}
		return this.pendingText != null || (this.ready && this.textToSpeech.isSpeaking());
	}

	public synchronized void shutdown() {
		this.shutdownRequested = true;
		if (this.pendingText == null && !this.speaking) {
			this.shutdownNow();
		}
	}

	private boolean isLanguageAvailable() {
		return this.languageResult != TextToSpeech.LANG_MISSING_DATA && this.languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	private int speakNow(String text) {
		this.utteranceNumber++;
		int result = this.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speech" + this.utteranceNumber);
		this.speaking = result == TextToSpeech.SUCCESS;
		return result;
	}

	private synchronized void onSpeakingEnded() {
		this.speaking = false;
		if (this.shutdownRequested && this.pendingText == null) {
			this.shutdownNow();
		}
	}

	private void shutdownNow() {
		if (this.isShutDown) {
			return;
		}
		this.isShutDown = true;
		try {
			this.textToSpeech.shutdown();
		} catch (Exception e) {
			AppLogger.logErrorWithTag("SpeechEngine", "", e);
		}
	}
}
