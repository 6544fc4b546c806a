/*
 * Keeps a fixed-size static table of sound file paths with their clip type codes, and plays at
 * most one clip at a time under a shared mute flag. The constructor must run first: it allocates
 * the table and sets the capacity, and constructing again replaces the whole table for every
 * caller. load fills the first free slot and returns its index or -1. play stops any current clip
 * before starting the chosen one, and setMuted(true) stops it too.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer {
    
    private static int capacity;
    private static boolean muted;
    
    private static AudioClip currentClip;
    
    private static int[] types;
    private static String[] paths;
    
    /**
     * A null path marks a free slot; each type starts at -1 until a file is registered there.
     */
    private static final void allocate(int capacity) {
        paths = new String[capacity];
        
        types = new int[capacity];
        for (int i = 0; i < capacity; i++) {
            types[i] = -1;
        }
    }
    
    private static final int register(String filename) {
        int i = 0;
        
        // Before any constructor call capacity is 0, so the scan stops at once and -1 is returned.
        while (i < capacity && paths[i] != null) {
            i++;
        }
        
        if (i == capacity) return -1;
        
        if (!GraphicsUtil.exists(filename)) return -1;
        
        // AudioClip type codes: everything except .mid is treated as type 1, .mid as type 3
        if (filename.endsWith(".mmf") || !filename.endsWith(".mid")) {
            types[i] = 1;
            
        } else {
            types[i] = 3;
        }
        
        paths[i] = filename;
        return i;
    }
    
    private static final void playClip(int id, int volume) {
        // Volume is clamped to 0..255, so 300 plays as 255 and -4 as 0.
        if (volume < 0) volume = 0;
        if (volume > 255) volume = 255;
        
        try {
            stopClip();
            
            // A bad id or a clip failure is caught below, leaving no clip playing because stopClip
            // already ran.
            currentClip = new AudioClip(types[id], paths[id]);
            currentClip.play(volume, 5);
            
        } catch (Exception ignored) {
            
        }
    }
    
    private static final void stopClip() {
        if (currentClip == null) return;
        
        try {
            currentClip.stop();
            // The reference is cleared only if stop succeeds; if stop throws, the clip stays
            // current.
            currentClip = null;
            
        } catch (Exception ignored) {
            
        }
    }
    
    public SoundPlayer(int capacity) throws IllegalArgumentException {
        // Rejects zero or negative sizes before any shared state changes.
        if (capacity <= 0) throw new IllegalArgumentException("0");
        
        allocate(capacity);
        
        SoundPlayer.capacity = capacity;
    }
    
    public static final int load(String filename) {
        return register(filename);
    }
    
    public static final void play(int id, int volume) {
        if (!muted) {
            playClip(id, volume);
        }
    }
    
    public static final void stop() {
        stopClip();
    }
    
    public static final void setMuted(boolean muted) {
        if (muted) {
            stopClip();
        }
        
        // Unmuting does not resume the clip that muting stopped.
        SoundPlayer.muted = muted;
    }
    
}
