// Stand-in for Minecraft's LongArrayTag: an array of longs as an NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Elements print bare, as [L;1,2]; Minecraft suffixes each long with L, as [L;1L,2L].
     */
    @Override public String toString() { StringBuilder sb = new StringBuilder("[L;"); for (int i = 0; i < data.length; i++) { if (i > 0) sb.append(','); sb.append(data[i]); } return sb.append(']').toString(); }
}
