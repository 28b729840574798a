/*
 * Plays numbered sound resources through one lazily created MediaPlayer per index, looked up as
 * R.raw.sound00 + index, so the raw ids must be consecutive. currentSound slot 0 holds the latest
 * one-shot and slot 1 the latest looping sound; pauseAll uses slot 1 to resume music after a
 * pause. Each player's gain is the master volume times the loop or effect percentage. setListener
 * must run before setVolume because it fetches the AudioManager and the stream maximum.
 */
package velnerel.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import velnerel.game.td_r_google.MainScreen;
import velnerel.game.td_r_google.R;

public final class SoundManager implements MediaPlayer.OnCompletionListener {
	AudioManager audioManager = null;
	MainScreen listener;
	int maxVolume;
	public int volume;
	/**
	 * Sets the length of players and playingFlags; indexes must stay below it.
	 */
	final int soundCount = 34;
	public MediaPlayer[] players = new MediaPlayer[soundCount];
	public boolean[] playingFlags= new boolean[soundCount];
	public int[] currentSound = new int[2];
	public int loopVolume = 50;
	public int sfxVolume = 50;

	public SoundManager() {
	}

	/**
	 * Example: volume 80 with loopVolume 50 gives 0.8*50/100 = 0.4 for a looping player; with
	 * sfxVolume 25 a one-shot gets 0.2.
	 */
	private void applyVolume(int index) {
		if (players[index] != null) {
			float gain = volume / 100.0F;
			gain *= (players[index].isLooping() ?  loopVolume : sfxVolume);
			gain /= 100.0F;
			players[index].setVolume(gain, gain);
		}
	}

	public final void updateVolumes() {
		for (int i = 0; i < players.length; i++) {
			applyVolume(i);
		}
	}

	/**
	 * Rewinds and pauses instead of calling stop(), so the player stays prepared and a later
	 * start() replays it from the beginning.
	 */
	public final void stopSound(int index) {
		if (players[index] != null) {
			if (players[index].isPlaying()) {
				players[index].seekTo(0);
				players[index].pause();
			}
		}
	}

	/**
	 * Returns early when the screen is locked or the relevant volume is zero. A looping sound that
	 * is already current and playing is left alone, so repeated calls don't restart music. A
	 * one-shot always reaches start().
	 */
	public final void playSound(int index, boolean looping) {
		boolean locked = GameView.keyguardManager.inKeyguardRestrictedInputMode();
		
		int type = looping ? 1 : 0;
		if (locked || volume <= 0 || type == 0 && sfxVolume == 0 || type == 1 && loopVolume == 0) {
			return;
		}
		
		if (players[index] == null) {
			try {
				players[index] = MediaPlayer.create(GameView.context, R.raw.sound00 + index);
			} catch (Exception e) {
				System.out.println(e.getStackTrace());
				// Marks the slot as having no current sound for this type.
				currentSound[type] = -1;
				return;
			}
		}
		if (!looping || currentSound[type] != index || !players[index].isPlaying()) {
			currentSound[type] = index;
			if (players[index].isLooping() != looping) {
				players[index].setLooping(looping);
			}
			applyVolume(index);
			players[index].start();
		}
	}

	/**
	 * Also reads the music stream maximum, which setVolume scales against.
	 */
	public final void setListener(MainScreen screen) {
		listener = screen;
		audioManager = (AudioManager)GameView.context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
	}

	/**
	 * Acts only on looping players. Pausing rewinds and pauses any that are playing; resuming
	 * restarts only the one recorded in currentSound[1].
	 */
	public final void pauseAll(boolean pause) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].isLooping()) {
				if (pause) {
					if (players[i].isPlaying()) {
						players[i].seekTo(0);
						players[i].pause();
					}
				} else if (currentSound[1] == i) {
					applyVolume(i);
					players[i].start();
				}
			}
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stopSound(i);
		}
		// Setting both slots to -1 means pauseAll(false) restarts nothing afterwards.
		for (int i = 0; i < 2; i++) {
			currentSound[i] = -1;
		}
	}

	/**
	 * Also sets the system music stream; with maxVolume 15 and volume 60 it gets 15*60/100 = 9,
	 * using integer division.
	 */
	public final void setVolume(int volume) {
		this.volume = volume;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * volume / 100, 0);
	}

	/**
	 * Stops and releases each created player to free its media resources.
	 */
	public final void release() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].stop();
				players[i].release();
				players[i] = null;
			}
		}
		players = null;
	}
}
