// Stand-in for Minecraft's ByteArrayTag: an array of bytes as an NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (byte v : data) out.writeByte(v); }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Elements print bare, as [B;1,2]; Minecraft suffixes each byte with B, as [B;1B,2B].
     */
    @Override public String toString() { StringBuilder sb = new StringBuilder("[B;"); for (int i = 0; i < data.length; i++) { if (i > 0) sb.append(','); sb.append(data[i]); } return sb.append(']').toString(); }
}
