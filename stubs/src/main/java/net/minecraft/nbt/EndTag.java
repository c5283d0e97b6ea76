// Stand-in for Minecraft's EndTag: the end marker of an NBT compound.
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();
    private EndTag() {}
    @Override public byte getId() { return TAG_END; }
    @Override public void write(DataOutput out) {}
    @Override public EndTag copy() { return this; }
    @Override public String toString() { return "END"; }
}
