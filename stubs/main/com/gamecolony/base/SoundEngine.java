package com.gamecolony.base;

import com.sebbia.utils.Log;

import java.util.Random;

/**
 * Stand-in for the host framework's SoundEngine (not served by any registry). There is no speaker
 * here: a sound played is logged and kept as the last one played.
 */
public class SoundEngine {
	public enum Sound {
		SHUFFLING1, SHUFFLING2, SHUFFLING3, SHUFFLING4
	}

	private static final SoundEngine instance = new SoundEngine();

	private final Random random = new Random();
	private boolean soundEnabled = true;
	private Sound lastPlayed;

	public static SoundEngine getInstance() {
		return instance;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void playRandomSound(Sound... sounds) {
		Sound sound = sounds[random.nextInt(sounds.length)];
		if (soundEnabled) {
			Log.d("Playing sound " + sound);
			lastPlayed = sound;
		}
	}

	/**
	 * Host side: the last sound played with sound on.
	 */
	public Sound getLastPlayed() {
		return lastPlayed;
	}
}
