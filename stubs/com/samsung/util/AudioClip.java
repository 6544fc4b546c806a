/*
 * Stand-in for the handset audio API com.samsung.util.AudioClip, which no package registry
 * serves. It holds only the members SoundPlayer calls: the constructor opens the named resource
 * and fails as a missing file would; play and stop make no sound.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip
{
    public AudioClip(int type, String filename) throws IOException
    {
        InputStream in = AudioClip.class.getResourceAsStream(filename);
        if (in == null)
        {
            throw new IOException(filename);
        }
        in.close();
    }

    public void play(int volume, int repeat)
    {
    }

    public void stop()
    {
    }
}
