/*
 * Keeps sound state in static fields and applies requests later: the public methods only set
 * pending flags and indices, and update, called once per frame, hands them to the single player
 * built by init. A volume level runs from 0 to 3, and 0 means silent. mode decides which requests
 * are honoured: 2 takes both one-shot plays and track switches, 1 only plays, and 0 only switches.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

// clase abstracta que define un reproductor de sonido; init () crea la implementación SoundPlayer.
public abstract class Navigator {
	private static int levelCount = -1;
	private static boolean active = false;
	
	// archivos de audio
	protected static final String[] mimeTypes = { "audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf" };
	private static String[] extensions = { ".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf" };
	
	// 0 = MIDI, 1 = AMR
	private int[] flags;
	
	// reproductor
	private static Navigator instance = null;
	private static int pendingPlay = -1, pendingSwitch = -1;
	private static boolean stopRequested = false, levelChanged = true;
	private static boolean loop = false;
	
	private static int level = 0, overrideLevel = -1;
	private static int currentIndex = -1;
	private static int mode = 2;
	private static Random random = new Random ();
	private static boolean rangeActive = false;
	private static int rangeCurrent = -1, rangeStart = -1, rangeLength = -1;
	
	
	/**
	 * The two counts split the track indices: indices below midiCount get flag 0 and the next
	 * amrCount get flag 1. Setting the level to levelCount / 2, which is 2, also marks the volume
	 * as changed.
	 */
	protected Navigator (MIDlet midlet, int midiCount, int amrCount, boolean loop, boolean random) {
		levelCount = 4;
		Navigator.setLevel (levelCount / 2);
		Navigator.active = true;
	
		// crear el arreglo de resources
		flags = new int [midiCount + amrCount];
		
		for (int i = 0; i < midiCount; i++) {
			flags [i] = 0;
		}
		
		for (int i = midiCount; i < midiCount + amrCount; i++) {
			flags [i] = 1;
		}
	}
	
	public static void init (MIDlet midlet, int midiCount, int amrCount) {
		instance = new SoundPlayer (midlet, midiCount, amrCount);
	}
	
	public static void setMode (int m) {
		// Leaving mode 1 replays the current track, because switches were ignored while in it.
		// Entering mode 1 stops the track.
		if (Navigator.currentIndex != -1) {
			if (Navigator.mode == 1 && m != 1) {
				// cambiando de secuencial
				Navigator.pendingSwitch = Navigator.currentIndex;
			} else if (Navigator.mode != 1 && m == 1) {
				// cambiando a secuencial
				Navigator.stopRequested = true;
			}
		}
		
		Navigator.mode = m;
	}
	
	public static void preload (int index) {
		try {
			Navigator.instance.loadSound (index);
		} catch (Throwable ex) {
			
		}
	}
	
	public static void playSound (int index) {
		// Only the latest request survives until the next update, and a level of 0 drops it.
		if (Navigator.level > 0 && (Navigator.mode == 2 || Navigator.mode == 1)) {
			Navigator.pendingPlay = index;
		}
	}
	
	public static void switchTo (int index, boolean loop) {
		if (index != Navigator.currentIndex) {
			if (Navigator.level > 0 && (Navigator.mode == 2 || Navigator.mode == 0)) {
				Navigator.pendingSwitch = index;
				Navigator.loop = loop;
			}
			
			// currentIndex changes even when the switch is not queued, so a later rise in level or
			// change of mode can replay it.
			Navigator.currentIndex = index;
		}
		
		Navigator.rangeActive = false;
	}
	
	public static void playRandomInRange (int s, int l) {
		int m;
		
		// When the range repeats, drawing from l - 1 values and stepping past the current one
		// never picks the same track twice in a row. Example: s 3, l 4 and current 4; nextInt(3)
		// gives 3, 4 or 5, and 4 and 5 step up to 5 and 6, so 3, 5 or 6 come out equally often.
		// This path needs l of at least 2, since Random.nextInt rejects a bound of 0.
		if (s == Navigator.rangeStart) {
			// elegir uno distinto del actual
			m = s + Navigator.random.nextInt (l - 1);
			
			if (m >= Navigator.rangeCurrent) {
				m++;
			}
		} else {
			m = s + Navigator.random.nextInt (l);
		}
		
		Navigator.switchTo (m, !Navigator.active);
		Navigator.rangeStart = s;
		Navigator.rangeLength = l;
		Navigator.rangeCurrent = m;
		Navigator.rangeActive = true;
	}
	
	public static void playNext () {
		if (Navigator.rangeActive) {
			// Steps to the next index and wraps at the end of the range: start 3 with length 4
			// plays 3, 4, 5, 6, then 3.
			int index = Navigator.rangeCurrent + 1;
			
			if (index >= Navigator.rangeStart + Navigator.rangeLength) {
				index = Navigator.rangeStart;
			}
			
			Navigator.switchTo (index, !Navigator.active);
			Navigator.rangeCurrent = index;
			Navigator.rangeActive = true;
		}
	}
	
	protected static void restartIfCurrent (int index) {
		// Acts only while a range is active and the given index is its current track. It then
		// picks another random track from the same range.
		if (Navigator.rangeActive && index == Navigator.rangeCurrent) {
			Navigator.playRandomInRange (Navigator.rangeStart, Navigator.rangeLength);
		}
	}
	
	public static void stop () {
		Navigator.stopRequested = true; // se desactiva
		Navigator.currentIndex = -1;
		Navigator.rangeActive = false;
	}
	
	public static int getLevelCount () {
		return Navigator.levelCount;
	}
	
	/**
	 * Going from 0 to a positive level replays currentIndex in modes 2 and 0. Going from a
	 * positive level to 0 stops playback.
	 */
	public static void setLevel (int lev) {
		// si el nivel anterior era cero pero éste no lo es, reactivar
		if (Navigator.level == 0 && lev > 0) {
			if (Navigator.mode == 2 || Navigator.mode == 0) {
				Navigator.pendingSwitch = Navigator.currentIndex;
			}
		} else if (Navigator.level > 0 && lev == 0) {
			// si el nuevo nivel es cero, desactivar
			Navigator.stopRequested = true;
		}
			
		Navigator.level = lev;
		Navigator.levelChanged = true;
	}
	
	/**
	 * Obtiene el nivel aplicado, o el nivel forzado si hay uno.
	 */
	public static int getEffectiveLevel () {
		if (Navigator.overrideLevel != -1) {
			return Navigator.overrideLevel;
		}
		
		return Navigator.level;
	}
	
	public static void levelUp () {
		// Cycles 1, 2, 3, 0. Past the top the level wraps to silent and the track stops, and
		// reaching 1 again replays the current track.
		if (++Navigator.level == Navigator.levelCount) {
			Navigator.level = 0;
			Navigator.stopRequested = true;
		} else if (Navigator.level == 1 && (Navigator.mode == 2 || Navigator.mode == 0)) {
			// reactivar si estaba apagado
			Navigator.pendingSwitch = Navigator.currentIndex;
		}
		
		Navigator.levelChanged = true;
	}
	
	public static void levelDown () {
		// Below 0 the level wraps to 3 and, in modes 2 and 0, the current track is replayed.
		// Reaching 0 stops it.
		if (--Navigator.level == -1) {
			Navigator.level = Navigator.levelCount - 1;
			
			if (Navigator.mode == 2 || Navigator.mode == 0) {
				Navigator.pendingSwitch = Navigator.currentIndex;
			}
		} else if (Navigator.level == 0) {
			Navigator.stopRequested = true;
		}
		
		Navigator.levelChanged = true;
	}
	
	public static void update () {
		if (Navigator.instance != null) {
			// The steps run in a fixed order, so a stop is applied before any play queued in the
			// same frame, and that play still sounds afterwards.
			if (stopRequested) {
				Navigator.instance.stopTrack ();
				Navigator.stopRequested = false;
			}
			
			if (Navigator.levelChanged) {
				// Turns the level into a percentage: levels 0 to 3 give 0, 33, 66 or 100.
				Navigator.instance.setVolume ((Navigator.level * 100) / (Navigator.levelCount - 1));
				Navigator.levelChanged = false;
			}
			
			if (Navigator.pendingPlay != -1) {
				Navigator.instance.play (Navigator.pendingPlay, 1);
				Navigator.pendingPlay = -1;
			}
			
			if (Navigator.pendingSwitch != -1) {
				Navigator.instance.play (Navigator.pendingSwitch, Navigator.loop ? -1 : 1);
				Navigator.pendingSwitch = -1;
			}
		}
	}
	
	
	public abstract void loadSound (int index) throws IOException;
	protected abstract void setVolume (int volume);
	protected abstract void play (int index, int loops);
	protected abstract void stopTrack ();
	
	
	/**
	 * Flag 0 picks entry 0 of mimeTypes and extensions (MIDI), and any other flag picks entry 4
	 * (AMR).
	 */
	protected final int getFormatIndex (int index) {
		switch (flags [index]) {
			case 0:
				return 0;
			
			default:
				return 4;
		}
	}
	
	protected final byte[] loadResource (int index) throws IOException {
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		byte[] b;
		
		// The resource name is a slash, the index and the extension; for example, index 5 with
		// flag 1 gives /5.amr.
		try {
            // open input stream
            is = this.getClass ().getResourceAsStream ("/" + index + Navigator.extensions [getFormatIndex (index)]);
            
            if (is == null) {
                throw new IOException ("resource /" + index + Navigator.extensions [getFormatIndex (index)] + " not found");
            }
            
            // load entire contents to array
            bos = new ByteArrayOutputStream ();
            byte[] buf = new byte [512];
            int read;
            
            // Reads in 512-byte chunks until end of stream, so a resource of any length is loaded
            // whole.
            while ((read = is.read (buf, 0, buf.length)) != -1) {
                bos.write (buf, 0, read);
            }
            
            b = bos.toByteArray ();
		} finally {
            if (is != null) {
                is.close ();
            }
            
            if (bos != null) {
                bos.close ();
            }
			
            // run gc to remove this from heap
			System.gc ();
		}
		
		return b;
	}
}
