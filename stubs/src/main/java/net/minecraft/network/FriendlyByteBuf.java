// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf (every ByteBuf call goes to the wrapped buffer) plus the game's read/write helpers this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends ByteBuf {
    protected final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf source) { this.buf = source; }

    public static int readVarInt(ByteBuf b) {
        int value = 0, shift = 0; byte in;
        do { in = b.readByte(); value |= (in & 0x7F) << shift; shift += 7; if (shift > 35) throw new RuntimeException("VarInt too big"); } while ((in & 0x80) != 0);
        return value;
    }
    public static void writeVarInt(ByteBuf b, int value) {
        while ((value & ~0x7F) != 0) { b.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        b.writeByte(value);
    }
    public static long readVarLong(ByteBuf b) {
        long value = 0; int shift = 0; byte in;
        do { in = b.readByte(); value |= (long) (in & 0x7F) << shift; shift += 7; if (shift > 70) throw new RuntimeException("VarLong too big"); } while ((in & 0x80) != 0);
        return value;
    }
    public static void writeVarLong(ByteBuf b, long value) {
        while ((value & ~0x7FL) != 0) { b.writeByte((int) (value & 0x7F) | 0x80); value >>>= 7; }
        b.writeByte((int) value);
    }
    public static String readUtf(ByteBuf b, int maxLength) {
        int len = readVarInt(b);
        // Only the encoded byte count is checked, against maxLength * 3, and a failure is a plain
        // RuntimeException; Minecraft throws DecoderException and, after decoding, also rejects
        // more than maxLength characters, so 30 ASCII bytes with maxLength 10 pass here but fail
        // there.
        if (len < 0 || len > maxLength * 3) throw new RuntimeException("String too long: " + len);
        byte[] bytes = new byte[len];
        b.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
    public static void writeUtf(ByteBuf b, String s, int maxLength) {
        if (s.length() > maxLength) throw new io.netty.handler.codec.EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new io.netty.handler.codec.EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(b, bytes.length);
        b.writeBytes(bytes);
    }

    public int readVarInt() { return readVarInt(buf); }
    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(buf, value); return this; }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int maxLength) { return readUtf(buf, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(buf, s, maxLength); return this; }
    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { buf.writeLong(id.getMostSignificantBits()); buf.writeLong(id.getLeastSignificantBits()); return this; }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registry) { return ResourceKey.create(registry, readResourceLocation()); }
    public void writeResourceKey(ResourceKey<?> key) { writeResourceLocation(key.location()); }

    @Override public boolean equals(java.lang.Object p0) { return buf.equals(p0); }
    @Override public java.lang.String toString(int p0, int p1, java.nio.charset.Charset p2) { return buf.toString(p0, p1, p2); }
    @Override public java.lang.String toString(java.nio.charset.Charset p0) { return buf.toString(p0); }
    @Override public java.lang.String toString() { return buf.toString(); }
    @Override public int hashCode() { return buf.hashCode(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf p0) { return buf.compareTo(p0); }
    @Override public int indexOf(int p0, int p1, byte p2) { return buf.indexOf(p0, p1, p2); }
    @Override public boolean getBoolean(int p0) { return buf.getBoolean(p0); }
    @Override public byte getByte(int p0) { return buf.getByte(p0); }
    @Override public short getShort(int p0) { return buf.getShort(p0); }
    @Override public char getChar(int p0) { return buf.getChar(p0); }
    @Override public int getInt(int p0) { return buf.getInt(p0); }
    @Override public long getLong(int p0) { return buf.getLong(p0); }
    @Override public float getFloat(int p0) { return buf.getFloat(p0); }
    @Override public double getDouble(int p0) { return buf.getDouble(p0); }
    @Override public io.netty.buffer.ByteBuf clear() { buf.clear(); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { buf.getBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.nio.ByteBuffer p1) { buf.getBytes(p0, p1); return this; }
    @Override public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException { return buf.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.getBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1) { buf.getBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException { buf.getBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { buf.getBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1) { buf.getBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { buf.getBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf copy(int p0, int p1) { return buf.copy(p0, p1); }
    @Override public io.netty.buffer.ByteBuf copy() { return buf.copy(); }
    @Override public boolean isDirect() { return buf.isDirect(); }
    @Override public boolean hasArray() { return buf.hasArray(); }
    @Override public byte[] array() { return buf.array(); }
    @Override public int arrayOffset() { return buf.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf writeInt(int p0) { buf.writeInt(p0); return this; }
    @Override public int readInt() { return buf.readInt(); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int p0, boolean p1) { buf.setBoolean(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setByte(int p0, int p1) { buf.setByte(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setChar(int p0, int p1) { buf.setChar(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setShort(int p0, int p1) { buf.setShort(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setInt(int p0, int p1) { buf.setInt(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setLong(int p0, long p1) { buf.setLong(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setFloat(int p0, float p1) { buf.setFloat(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setDouble(int p0, double p1) { buf.setDouble(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf unwrap() { return buf.unwrap(); }
    @Override public io.netty.buffer.ByteBuf capacity(int p0) { buf.capacity(p0); return this; }
    @Override public int capacity() { return buf.capacity(); }
    @Override public boolean isReadOnly() { return buf.isReadOnly(); }
    @Override public io.netty.buffer.ByteBuf slice(int p0, int p1) { return buf.slice(p0, p1); }
    @Override public io.netty.buffer.ByteBuf slice() { return buf.slice(); }
    @Override public io.netty.buffer.ByteBuf duplicate() { return buf.duplicate(); }
    @Override public long readLong() { return buf.readLong(); }
    @Override public byte readByte() { return buf.readByte(); }
    @Override public short readShort() { return buf.readShort(); }
    @Override public io.netty.buffer.ByteBuf writeLong(long p0) { buf.writeLong(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeByte(int p0) { buf.writeByte(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeShort(int p0) { buf.writeShort(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1) { buf.readBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0) { buf.readBytes(p0); return this; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException { return buf.readBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException { buf.readBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0) { buf.readBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { buf.readBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer p0) { buf.readBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] p0, int p1, int p2) { buf.readBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf readBytes(int p0) { return buf.readBytes(p0); }
    @Override public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.readBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0) { buf.writeBytes(p0); return this; }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1, int p2) { buf.writeBytes(p0, p1, p2); return this; }
    @Override public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException { return buf.writeBytes(p0, p1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer p0) { buf.writeBytes(p0); return this; }
    @Override public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException { return buf.writeBytes(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] p0, int p1, int p2) { buf.writeBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0, int p1) { buf.writeBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf p0) { buf.writeBytes(p0); return this; }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder p0) { return buf.order(p0); }
    @Override public java.nio.ByteOrder order() { return buf.order(); }
    @Override public boolean isWritable() { return buf.isWritable(); }
    @Override public boolean isWritable(int p0) { return buf.isWritable(p0); }
    @Override public int readUnsignedShort() { return buf.readUnsignedShort(); }
    @Override public io.netty.buffer.ByteBuf writeChar(int p0) { buf.writeChar(p0); return this; }
    @Override public char readChar() { return buf.readChar(); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float p0) { buf.writeFloat(p0); return this; }
    @Override public float readFloat() { return buf.readFloat(); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double p0) { buf.writeDouble(p0); return this; }
    @Override public double readDouble() { return buf.readDouble(); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int p0) { buf.skipBytes(p0); return this; }
    @Override public boolean readBoolean() { return buf.readBoolean(); }
    @Override public short readUnsignedByte() { return buf.readUnsignedByte(); }
    @Override public int getUnsignedShort(int p0) { return buf.getUnsignedShort(p0); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean p0) { buf.writeBoolean(p0); return this; }
    @Override public boolean isReadable() { return buf.isReadable(); }
    @Override public boolean isReadable(int p0) { return buf.isReadable(p0); }
    @Override public io.netty.buffer.ByteBuf setIndex(int p0, int p1) { buf.setIndex(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf readSlice(int p0) { return buf.readSlice(p0); }
    @Override public short getShortLE(int p0) { return buf.getShortLE(p0); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return buf.alloc(); }
    @Override public int maxCapacity() { return buf.maxCapacity(); }
    @Override public int readerIndex() { return buf.readerIndex(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int p0) { buf.readerIndex(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writerIndex(int p0) { buf.writerIndex(p0); return this; }
    @Override public int writerIndex() { return buf.writerIndex(); }
    @Override public int readableBytes() { return buf.readableBytes(); }
    @Override public int writableBytes() { return buf.writableBytes(); }
    @Override public int maxWritableBytes() { return buf.maxWritableBytes(); }
    @Override public int maxFastWritableBytes() { return buf.maxFastWritableBytes(); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { buf.markReaderIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { buf.resetReaderIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { buf.markWriterIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { buf.resetWriterIndex(); return this; }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { buf.discardReadBytes(); return this; }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { buf.discardSomeReadBytes(); return this; }
    @Override public int ensureWritable(int p0, boolean p1) { return buf.ensureWritable(p0, p1); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int p0) { buf.ensureWritable(p0); return this; }
    @Override public short getUnsignedByte(int p0) { return buf.getUnsignedByte(p0); }
    @Override public int getUnsignedShortLE(int p0) { return buf.getUnsignedShortLE(p0); }
    @Override public int getMedium(int p0) { return buf.getMedium(p0); }
    @Override public int getMediumLE(int p0) { return buf.getMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return buf.getUnsignedMedium(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return buf.getUnsignedMediumLE(p0); }
    @Override public int getIntLE(int p0) { return buf.getIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return buf.getUnsignedInt(p0); }
    @Override public long getUnsignedIntLE(int p0) { return buf.getUnsignedIntLE(p0); }
    @Override public long getLongLE(int p0) { return buf.getLongLE(p0); }
    @Override public float getFloatLE(int p0) { return buf.getFloatLE(p0); }
    @Override public double getDoubleLE(int p0) { return buf.getDoubleLE(p0); }
    @Override public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) { return buf.getCharSequence(p0, p1, p2); }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int p0) { return buf.readRetainedSlice(p0); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int p0, int p1) { return buf.retainedSlice(p0, p1); }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { return buf.retainedSlice(); }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { return buf.retainedDuplicate(); }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { return buf.asReadOnly(); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int p0, int p1) { buf.setShortLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setMedium(int p0, int p1) { buf.setMedium(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int p0, int p1) { buf.setMediumLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setIntLE(int p0, int p1) { buf.setIntLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setLongLE(int p0, long p1) { buf.setLongLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setFloatLE(int p0, float p1) { buf.setFloatLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setDoubleLE(int p0, double p1) { buf.setDoubleLE(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { buf.setBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, java.nio.ByteBuffer p1) { buf.setBytes(p0, p1); return this; }
    @Override public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException { return buf.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException { return buf.setBytes(p0, p1, p2, p3); }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2) { buf.setBytes(p0, p1, p2); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1) { buf.setBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, io.netty.buffer.ByteBuf p1, int p2, int p3) { buf.setBytes(p0, p1, p2, p3); return this; }
    @Override public io.netty.buffer.ByteBuf setBytes(int p0, byte[] p1) { buf.setBytes(p0, p1); return this; }
    @Override public io.netty.buffer.ByteBuf setZero(int p0, int p1) { buf.setZero(p0, p1); return this; }
    @Override public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) { return buf.setCharSequence(p0, p1, p2); }
    @Override public short readShortLE() { return buf.readShortLE(); }
    @Override public int readUnsignedShortLE() { return buf.readUnsignedShortLE(); }
    @Override public int readMedium() { return buf.readMedium(); }
    @Override public int readMediumLE() { return buf.readMediumLE(); }
    @Override public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return buf.readUnsignedMediumLE(); }
    @Override public int readIntLE() { return buf.readIntLE(); }
    @Override public long readUnsignedInt() { return buf.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return buf.readUnsignedIntLE(); }
    @Override public long readLongLE() { return buf.readLongLE(); }
    @Override public float readFloatLE() { return buf.readFloatLE(); }
    @Override public double readDoubleLE() { return buf.readDoubleLE(); }
    @Override public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) { return buf.readCharSequence(p0, p1); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int p0) { buf.writeShortLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeMedium(int p0) { buf.writeMedium(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int p0) { buf.writeMediumLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int p0) { buf.writeIntLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long p0) { buf.writeLongLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeFloatLE(float p0) { buf.writeFloatLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeDoubleLE(double p0) { buf.writeDoubleLE(p0); return this; }
    @Override public io.netty.buffer.ByteBuf writeZero(int p0) { buf.writeZero(p0); return this; }
    @Override public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) { return buf.writeCharSequence(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return buf.bytesBefore(p0, p1, p2); }
    @Override public int bytesBefore(int p0, byte p1) { return buf.bytesBefore(p0, p1); }
    @Override public int bytesBefore(byte p0) { return buf.bytesBefore(p0); }
    @Override public int forEachByte(io.netty.util.ByteProcessor p0) { return buf.forEachByte(p0); }
    @Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByte(p0, p1, p2); }
    @Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return buf.forEachByteDesc(p0, p1, p2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return buf.forEachByteDesc(p0); }
    @Override public int nioBufferCount() { return buf.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return buf.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int p0, int p1) { return buf.nioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) { return buf.internalNioBuffer(p0, p1); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) { return buf.nioBuffers(p0, p1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
    @Override public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
    @Override public long memoryAddress() { return buf.memoryAddress(); }
    @Override public boolean isContiguous() { return buf.isContiguous(); }
    @Override public io.netty.buffer.ByteBuf asByteBuf() { buf.asByteBuf(); return this; }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object p0) { buf.touch(p0); return this; }
    @Override public boolean release(int p0) { return buf.release(p0); }
    @Override public io.netty.buffer.ByteBuf touch() { buf.touch(); return this; }
    @Override public io.netty.buffer.ByteBuf retain() { buf.retain(); return this; }
    @Override public io.netty.buffer.ByteBuf retain(int p0) { buf.retain(p0); return this; }
    @Override public boolean release() { return buf.release(); }
    @Override public int refCnt() { return buf.refCnt(); }
}
