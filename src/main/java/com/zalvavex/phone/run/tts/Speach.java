package com.zalvavex.phone.run.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.zalvavex.phone.run.HkApplication;

import java.util.Locale;

/**
 * Voice prompts of the run screens on Android's TextToSpeech. A new prompt cuts off the one
 * being spoken; an empty text only silences it. A prompt given before the engine is ready is
 * spoken once it is. The engine belongs to the application it was made for.
 */
public class Speach {

	private static TextToSpeech tts;
	private static Context appContext;
	private static boolean ready = false;
	private static String pending;

	public static void TTSPlay(String text, Context context) {
		pending = text;
		if (tts == null || appContext != context.getApplicationContext()) {
			appContext = context.getApplicationContext();
			ready = false;
			tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					ready = status == TextToSpeech.SUCCESS;
					if (ready) {
						tts.setLanguage(HkApplication.isEn() ? Locale.ENGLISH : Locale.getDefault());
						speak(pending);
					}
				}
			});
		} else if (ready) {
			speak(text);
		}
	}

	private static void speak(String text) {
		if (TextUtils.isEmpty(text)) {
			tts.stop();
		} else {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
}
