/*
 * Loads each named sound resource into a byte array once and plays sounds through MMAPI players
 * with MIDI content type. Index 4 is served by one long-lived player created in the constructor,
 * so it can run alongside other sounds. Any other index replaces the single current player,
 * stopping and closing the old one first. The constructor fills the static fields and must run
 * before play.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	/**
	 * Indexed by the id passed to play.
	 */
	private static byte[][] sounds;

	private static String[] resourceNames;
	
	/**
	 * At most one player for ids other than 4 exists at a time; play and stop close it.
	 */
	private static Player currentPlayer = null;

	private static Player midiPlayer = null;
	

	/**
	 * Needs at least five names, since index 4 feeds the MIDI player. A failed load stops the
	 * loop, later entries stay null, and the exception is only printed.
	 */
	SoundPlayer(String []resourceNames) {
		try {
			System.out.println("Mul cons");
			this.resourceNames = resourceNames;
			sounds = new byte[resourceNames.length][];
			for (byte soundIdx = 0; soundIdx < sounds.length; soundIdx++) {
				sounds[soundIdx] = loadResource(this.resourceNames[soundIdx]);
			}

			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(sounds[4]), "audio/midi");

		} catch (Exception e) {
			System.out.println("Exc in Mul loading " + e);
		}
	}

	/**
	 * Out-of-range ids are ignored, and a loop count of -1 repeats until stopped. Exceptions from
	 * creating or starting a player are swallowed.
	 */
	public static final void play(int id, boolean loop) {
		if (id < 0 || id >= sounds.length) {
			return;
		}
		try {
			if (id == 4){
				if (loop)
					midiPlayer.setLoopCount(-1);
				midiPlayer.start();
			}else {
				if (currentPlayer != null) {
					if (currentPlayer.getState() == Player.STARTED) {
						try {
							currentPlayer.stop();
						} catch (Exception e) {
						}
					}
					currentPlayer.close();
					currentPlayer = null;
				}
				System.out.println("bfore creating");
				// A new player is built from the stored bytes on every call.
				currentPlayer = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
				System.out.println("created");

				if (loop)
					currentPlayer.setLoopCount(-1);
				currentPlayer.start();
				System.out.println("player startted");
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Acts only on the current player and only while it is started; the index-4 player keeps
	 * running.
	 */
	public static final void stop() {
		if ((currentPlayer != null) && (Player.STARTED == currentPlayer.getState())) {
			currentPlayer.close();
			currentPlayer = null;
		}
	}

	/**
	 * Reads at most 25000 bytes, calling read until the stream ends; the array is always 25000
	 * bytes, padded with zeros.
	 */
	private byte[] loadResource(String resourceName) throws IOException {

		int max_file_size = 25000;
		byte [] resource=new byte [max_file_size];

		// getResourceAsStream returns null for a missing resource, so the read throws and the
		// constructor's catch handles it.
		InputStream inputStream = getClass().getResourceAsStream(resourceName);
		try {
			int total = 0, got;
			while (total < max_file_size && (got = inputStream.read(resource, total, max_file_size - total)) > 0) {
				total += got;
			}
		} finally {
			inputStream.close();
		}
		return resource;
	}
}
