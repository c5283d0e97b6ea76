// Stand-in for Minecraft's NbtIo: reads and writes the binary NBT format, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // Leaves the gzip and data streams open; Minecraft reads inside a try-with-resources that
        // closes them, and with them the given stream.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) { writeCompressed(tag, out); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { return read(in); }
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        Tag t = readUnnamedTag(in, accounter);
        if (t instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeUnnamedTag(tag, out); }
    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) { out.writeUTF(""); tag.write(out); }
    }
    private static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        // An IOException from the payload propagates as is; Minecraft wraps it in a crash report
        // and throws the unchecked ReportedException.
        return readPayload(type, in, accounter);
    }

    static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + n); byte[] a = new byte[n]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_STRING: { String s = in.readUTF(); acc.accountBytes(36 + 2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_INT_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + 4L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + 8L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                try {
                    byte elem = in.readByte();
                    int n = in.readInt();
                    if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    acc.accountBytes(37 + 4L * n);
                    List<Tag> list = new ArrayList<>(Math.min(n, 512));
                    for (int i = 0; i < n; i++) list.add(readPayload(elem, in, acc));
                    return new ListTag(list, elem);
                } finally { acc.popDepth(); }
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    Map<String, Tag> map = new HashMap<>();
                    byte t;
                    while ((t = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(28 + 2L * key.length());
                        map.put(key, readPayload(t, in, acc));
                    }
                    return new CompoundTag(map);
                } finally { acc.popDepth(); }
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
