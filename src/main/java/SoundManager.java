/*
 * Keeps a fixed number of static sound slots, filled from ".spf" files as Sound objects or from
 * ".mmf" files as raw bytes, and plays one slot at a time through the matching Vodafone player.
 * The constructor allocates the shared arrays and must run before load or play; constructing again
 * replaces them and forgets earlier loads. Only one player kind lives at a time, since
 * switchPlayer stops or disposes the other before creating its own. currentSlot remembers the last
 * slot set up, so replaying it only restarts it. Playback errors are swallowed, and play does
 * nothing while muted.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;
import com.vodafone.v10.system.media.MediaPlayer;

public final class SoundManager
{
    private static int slotCount;
    private static boolean muted;
    private static SoundPlayer soundPlayer;
    private static SoundTrack soundTrack;
    private static Sound[] sounds;
    private static MediaPlayer mediaPlayer;
    private static byte[][] mediaData;
    // 0 = free slot, 1 = SPF sound, 2 = MMF media data
    private static int[] slotTypes;
    /**
     * Player kind currently created, using the slotTypes codes; 0 before any player exists.
     */
    private static int activeType;
    /**
     * Last slot set up in a player, or -1 when the next play must load its slot.
     */
    private static int currentSlot = -1;
    private static final Platform resourceLoader;
    
    private static void allocateSlots(final int count) {
        SoundManager.sounds = new Sound[count];
        SoundManager.mediaData = new byte[count][];
        SoundManager.slotTypes = new int[count];
    }
    
    /**
     * Uses the first slot whose type is 0. Returns -1 when every slot is used, the extension is
     * neither ".spf" nor ".mmf", the bytes can't be loaded or an exception is thrown.
     */
    private static int loadResource(final String name) {
        int index;
        for (index = 0; index < SoundManager.slotCount && SoundManager.slotTypes[index] != 0; ++index) {}
        if (index == SoundManager.slotCount) {
            return -1;
        }
        try {
            if (name.endsWith(".spf")) {
                switchPlayer(1);
                // Clearing currentSlot makes the next play attach its sound to the freshly
                // obtained track.
                SoundManager.currentSlot = -1;
                SoundManager.sounds[index] = new Sound(name);
                SoundManager.slotTypes[index] = 1;
                return index;
            }
            if (name.endsWith(".mmf")) {
                if ((SoundManager.mediaData[index] = Platform.loadBytes(name)) != null) {
                    SoundManager.slotTypes[index] = 2;
                    System.gc();
                    return index;
                }
                return -1;
            }
        }
        catch (Exception e) {
            return -1;
        }
        return -1;
    }
    
    /**
     * Returns 0, or -1 when the new player can't be created. Types other than 1 and 2, such as 0
     * for a free slot, change nothing. Asking for the active type still obtains a fresh player.
     */
    private static int switchPlayer(final int type) {
        if (type == 1) {
            if (SoundManager.activeType == 2) {
                try {
                    if (SoundManager.mediaPlayer != null) {
                        SoundManager.mediaPlayer.stop();
                    }
                }
                catch (Exception e) {}
                SoundManager.mediaPlayer = null;
            }
            try {
                SoundManager.soundPlayer = SoundPlayer.getPlayer();
                SoundManager.soundTrack = SoundManager.soundPlayer.getTrack();
                SoundManager.activeType = 1;
            }
            catch (Exception e) {
                return -1;
            }
        }
        else if (type == 2) {
            if (SoundManager.activeType == 1) {
                try {
                    if (SoundManager.soundPlayer != null) {
                        SoundManager.soundPlayer.disposePlayer();
                    }
                }
                catch (Exception e) {}
                SoundManager.soundPlayer = null;
                SoundManager.soundTrack = null;
            }
            try {
                SoundManager.mediaPlayer = new MediaPlayer((byte[])null);
                SoundManager.activeType = 2;
            }
            catch (Exception e) {
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Replaying currentSlot only stops and restarts it. Any other slot becomes current, selects
     * its player kind and is loaded into it. Media data plays with play(true) when mode is 0 and
     * play() otherwise, and sounds pass mode to SoundTrack.play.
     */
    private static void playSlot(final int slot, final int mode) {
        try {
            // Media playback is stopped first on every call.
            if (SoundManager.mediaPlayer != null) {
                SoundManager.mediaPlayer.stop();
            }
        }
        catch (Exception e) {}
        if (SoundManager.currentSlot == slot) {
            if (SoundManager.activeType == 2) {
                try {
                    SoundManager.mediaPlayer.stop();
                }
                catch (Exception e) {}
                try {
                    if (mode == 0) {
                        SoundManager.mediaPlayer.play(true);
                    }
                    else {
                        SoundManager.mediaPlayer.play();
                    }
                }
                catch (Exception e) {}
                return;
            }
            if (SoundManager.activeType == 1) {
                try {
                    SoundManager.soundTrack.stop();
                }
                catch (Exception e) {}
                try {
                    SoundManager.soundTrack.play(mode);
                }
                catch (Exception e) {}
                return;
            }
        }
        SoundManager.currentSlot = slot;
        if (switchPlayer(SoundManager.slotTypes[slot]) < 0) {
            return;
        }
        try {
            if (SoundManager.slotTypes[slot] == 1) {
                // A track in a state other than 0 is stopped and emptied before the new sound is
                // set.
                if (SoundManager.soundTrack.getState() != 0) {
                    try {
                        SoundManager.soundTrack.stop();
                    }
                    catch (Exception e) {}
                    try {
                        SoundManager.soundTrack.removeSound();
                    }
                    catch (Exception e) {}
                }
                SoundManager.soundTrack.setSound(SoundManager.sounds[slot]);
                SoundManager.soundTrack.play(mode);
            }
            else if (SoundManager.slotTypes[slot] == 2) {
                if (SoundManager.mediaPlayer.getState() != 0) {
                    try {
                        SoundManager.mediaPlayer.stop();
                    }
                    catch (Exception e) {}
                }
                SoundManager.mediaPlayer.setMediaData(SoundManager.mediaData[slot]);
                if (mode == 0) {
                    SoundManager.mediaPlayer.play(true);
                }
                else {
                    SoundManager.mediaPlayer.play();
                }
            }
        }
        catch (Exception e) {}
    }
    
    private static void stopAll() {
        try {
            if (SoundManager.mediaPlayer != null) {
                SoundManager.mediaPlayer.stop();
            }
        }
        catch (Exception e) {}
        try {
            if (SoundManager.soundTrack != null) {
                SoundManager.soundTrack.stop();
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Counts of 0 or less are rejected; the arrays are static, so all instances share them.
     */
    public SoundManager(final int count) throws IllegalArgumentException {
        if (count <= 0) {
            throw new IllegalArgumentException("0");
        }
        allocateSlots(count);
        SoundManager.slotCount = count;
        SoundManager.currentSlot = -1;
    }
    
    public static int load(final String name) {
        return loadResource(name);
    }
    
    public static void play(final int slot, final int mode) {
        if (!SoundManager.muted) {
            playSlot(slot, mode);
        }
    }
    
    /**
     * Stops both players but keeps slots and currentSlot, so playing the same slot again restarts
     * it.
     */
    public static void stop() {
        stopAll();
    }
    
    /**
     * Muting stops both players at once; unmuting only allows later play calls and restarts
     * nothing.
     */
    public static void setMuted(final boolean value) {
        if (value) {
            stopAll();
        }
        SoundManager.muted = value;
    }
    
    static {
        resourceLoader = new Platform();
    }
}
