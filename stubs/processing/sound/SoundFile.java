/*
 * Replacement for the Processing Sound library's SoundFile, which no registry serves here.
 * It holds only the members that the sketch calls. The file is read through the sketch's
 * createInput, decoded (MP3 through mp3spi) into 16-bit signed PCM and played on a
 * javax.sound.sampled Clip, one per SoundFile, so several sounds can play at once.
 */
package processing.sound;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {

	private final Clip clip;
	private int cueFrame = 0;

	public SoundFile(PApplet parent, String path) {
		try (InputStream input = parent.createInput(path)) {
			if (input == null)
				throw new IllegalArgumentException("sound file not found: " + path);
			AudioInputStream encoded = AudioSystem.getAudioInputStream(new BufferedInputStream(input));
			AudioFormat source = encoded.getFormat();
			AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16,
					source.getChannels(), source.getChannels() * 2, source.getSampleRate(), false);
			byte[] samples = AudioSystem.getAudioInputStream(pcm, encoded).readAllBytes();
			clip = AudioSystem.getClip();
			clip.open(pcm, samples, 0, samples.length);
		} catch (Exception e) {
			throw new RuntimeException("cannot load sound " + path, e);
		}
	}

	/** Starts playing from the cue point and returns at once. */
	public void play() {
		clip.stop();
		clip.setFramePosition(cueFrame);
		clip.start();
	}

	public void stop() {
		clip.stop();
	}

	/** Sets where the next play() starts, in seconds. */
	public void cue(float seconds) {
		cueFrame = (int) (seconds * clip.getFormat().getFrameRate());
	}
}
