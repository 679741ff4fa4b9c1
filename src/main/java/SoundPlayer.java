import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * A Navigator (sound) subclass for playing sounds through the MMAPI. A single
 * player is shared for all sounds; sound data is kept in memory once loaded.
 */
public final class SoundPlayer extends Navigator
    implements PlayerListener {

  /**
   * The common static player that will handle sound playback. There is only one
   * of them. This field is {@code null} when no sounds have been yet requested
   * to play.
   */
  private static Player player = null;

  /**
   * The sound data repository. Each entry corresponds to a specific sound type.
   * The data is kept even if not needed for speed - that way opening/closing
   * the file isn't needed.
   */
  private byte[][] sounds;

  /**
   * The sound currently playing, used to determine whether the new sound needs
   * to be loaded. Initialized to {@code -1} to prevent matching legal sound
   * numbers (that are non-negative). Note that this is assumed to be true even
   * if the sound is actually at the end of playback.
   */
  private int current = -1;

  /**
   * The volume set from outside the class.
   */
  private static int volume = 100;

  /**
   * Construct a new SoundPlayer instance.
   * 
   * @param parent
   *          the parent MIDlet
   * @param midiCount
   *          the number of MIDI sounds (the music), from index 0
   * @param amrCount
   *          the number of AMR sounds (the effects) after them
   */
  public SoundPlayer(final MIDlet parent, final int midiCount,
      final int amrCount) {
    super(parent, midiCount, amrCount, true, true);

    // create a storage space for sound data:
    this.sounds = new byte[midiCount + amrCount][];
  }

  /**
   * Play a given sound. Keep in mind that the sound may not actually be played
   * if the sound data is not loaded for indicating sound number.
   * 
   * @param soundNum
   *          the sound number to play
   * @param loops
   *          the number of times to play the sound
   */
  public void play(final int soundNum, final int loops) {
    // stop any current playback first:
    this.stopTrack();

    if (this.current != soundNum) {
      // not the same sound as current, load it:

      try {
        // release the player for the previously open sound:
        if (player != null) {
          player.close();
          player = null;
        }

        // create a source stream from the data:
        final ByteArrayInputStream iStream =
            new ByteArrayInputStream(this.sounds[soundNum]);

        // create an appropriate sound player for the data stream and mime type:
        player = Manager.createPlayer(iStream,
            Navigator.mimeTypes[this.getFormatIndex(soundNum)]);

        // listen to events from the sound player:
        player.addPlayerListener(this);
      } catch (Exception e) {
        // hide exceptions (this may simply be a lack of sound API)
      }
    } else {
      // if the same sound is loaded already, just reset to beginning:
      try {
        player.setMediaTime(0);
      } catch (Exception e) {
        // hide exceptions (this may simply be a lack of sound API)
      }
    }

    // remember which sound is loaded (none if no player could be made for it):
    this.current = player != null ? soundNum : -1;

    // realize, then set properties and play:
    try {
      player.realize();
    } catch (Exception e) {
      // hide exceptions (this may simply be a lack of sound API)
    }

    // set the number of times to loop:
    try {
      player.setLoopCount(loops);
    } catch (Exception e) {
      // hide exceptions (this may simply be a lack of sound API)
    }

    // set current volume for player (cannot do before realize)
    applyVolume(volume);
    
    try {
      // play:
      player.start();
    } catch (Exception e) {
      // hide exceptions (this may simply be a lack of sound API)
    }
  }

  /**
   * Stop playback if the player is currently started.
   */
  public void stopTrack() {
    try {
      // if the player is active, stop playback:
      if (player != null && player.getState() == Player.STARTED) {
        player.stop();
      }
    } catch (Exception e) {
      // hide exceptions (this may simply be a lack of sound API)
    }
  }
  
  /**
   * Force-load a given sound file (keep in memory). The sound can be played
   * immediately after the call.
   * 
   * @param soundNum
   *          the sound to be loaded
   */
  public void loadSound(final int soundNum) throws IOException {
    // only do this if need to load:
    if (this.sounds[soundNum] == null) {
      // read the sound using the inherited method:
      this.sounds[soundNum] = this.loadResource(soundNum);
    }
  }

  
  /**
   * Set MMAPI player volume 
   * 
   * @param level
   *          the volume level. From 0 to 100
   */
  private static void applyVolume(int level) {
    try {
      // try setting player volume:
      VolumeControl volumeControl =
          (VolumeControl) player.getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setLevel(level);
      }
    } catch (Exception e) {
      // hide exceptions (this may simply be a lack of sound API)
    }
  }

  /**
   * Set sound playback volume from outside this class. 
   * 
   * @param level
   *          the volume level. From 0 to 100
   */
  public void setVolume(int level) {
    // remember:
    volume = level;

    // if the player exists and is realized, adjust:
    if (player != null && player.getState() >= Player.REALIZED) {
      applyVolume(level);
    }
  }
  
  
  /**
   * Get the name of this sound implementation.
   */
  public String toString() {
    return "MMAPIOne_SoundLib";
  }

  /**
   * Callback to listen to a player playback event. Only the end of playback
   * event is "interesting".
   * 
   * @param p
   *          the player instance that generated an event
   * @param event
   *          specifies the type of event
   * @param eventData
   *          event-specific data, ignored
   */
  public void playerUpdate(final Player p, final String event,
      final Object eventData) {
    // player sent a message to us:
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      // last sound marked as played, continue:
      Navigator.restartIfCurrent(this.current);
    }
  }
}
