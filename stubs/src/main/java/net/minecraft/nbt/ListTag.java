// Stand-in for Minecraft's ListTag: a list of NBT values of one type; typed getters give defaults for a wrong index or type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    private boolean accepts(Tag t) {
        if (t.getId() == TAG_END) return false;
        if (type == TAG_END) { type = t.getId(); return true; }
        return type == t.getId();
    }
    @Override public Tag set(int i, Tag t) {
        Tag old = get(i);
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.set(i, t);
        return old;
    }
    @Override public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        list.add(i, t);
    }
    @Override public Tag remove(int i) { Tag old = list.remove(i); if (list.isEmpty()) type = TAG_END; return old; }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public void clear() { list.clear(); type = TAG_END; }

    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }
    public CompoundTag getCompound(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return at(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) { Tag t = at(i); return t == null ? "" : t instanceof StringTag ? t.getAsString() : t.toString(); }
    public int getInt(int i) { return at(i) instanceof IntTag n ? n.getAsInt() : 0; }
    public double getDouble(int i) { return at(i) instanceof DoubleTag n ? n.getAsDouble() : 0.0; }

    @Override public ListTag copy() { List<Tag> c = new ArrayList<>(); for (Tag t : list) c.add(t.copy()); return new ListTag(c, type); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag l && l.list.equals(list)); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { StringBuilder sb = new StringBuilder("["); for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(','); sb.append(list.get(i)); } return sb.append(']').toString(); }
}
