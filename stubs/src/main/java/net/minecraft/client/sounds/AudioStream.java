// Stand-in for Minecraft's AudioStream: only the members this mod calls or overrides.
package net.minecraft.client.sounds;

import javax.sound.sampled.AudioFormat;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;
}
