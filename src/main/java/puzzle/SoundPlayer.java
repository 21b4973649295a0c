/*
 * Plays 100 ms tones from one lazily made generator: 4 gives ACK, anything else BEEP.
 */
package puzzle;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** 音效：4 拼合，5 旋转 */
public class SoundPlayer
{
	private static ToneGenerator tone;

	public static void play(int id) {
		if (tone == null) {
			tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
		}
		tone.startTone(id == 4 ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP, 100);
	}
}
