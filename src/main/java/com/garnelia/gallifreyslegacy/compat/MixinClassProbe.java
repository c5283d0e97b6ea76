/*
 * Answers whether a class, or a method on it, exists by reading the raw class-file bytes through
 * this class's loader, so nothing is loaded or initialised. resource turns a binary name into a
 * resource path and reads the file. members parses those bytes into name-plus-descriptor strings,
 * which both methodPresent overloads search. A missing resource, a read error or an unrecognised
 * constant-pool tag all end as false.
 */
package com.garnelia.gallifreyslegacy.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

/**
 * Classpath probes using {@link ClassLoader#getResourceAsStream}, reading class files
 * without loading the classes.
 */
public final class MixinClassProbe {
	private MixinClassProbe() {
	}

	public static boolean classPresent(String binaryName) {
		if (binaryName == null || binaryName.isEmpty()) {
			return false;
		}
		return resource(binaryName) != null;
	}

	public static boolean methodPresent(String binaryName, String methodName) {
		if (methodName == null || methodName.isEmpty()) {
			return false;
		}
		byte[] bytes = resource(binaryName);
		if (bytes == null) {
			return false;
		}
		for (String member : members(bytes)) {
			int paren = member.indexOf('(');
			// Matches by name only: the member convertOrLog(I)V is cut at '(' to convertOrLog, so
			// any overload satisfies the check.
			if (methodName.equals(paren < 0 ? member : member.substring(0, paren))) {
				return true;
			}
		}
		return false;
	}

	public static boolean methodPresent(String binaryName, String methodName, String descriptor) {
		if (methodName == null || descriptor == null) {
			return false;
		}
		byte[] bytes = resource(binaryName);
		return bytes != null && members(bytes).contains(methodName + descriptor);
	}

	private static byte[] resource(String binaryName) {
		// For example, a.b.Outer$Inner maps to a/b/Outer$Inner.class.
		String path = binaryName.replace('.', '/') + ".class";
		ClassLoader cl = MixinClassProbe.class.getClassLoader();
		try (InputStream in = cl.getResourceAsStream(path)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException ignored) {
			return null;
		}
	}

	/** Name plus descriptor of every method declared in a classfile. */
	private static Set<String> members(byte[] classFile) {
		ByteBuffer buf = ByteBuffer.wrap(classFile).order(ByteOrder.BIG_ENDIAN);
		// Skips the magic number and version fields. Pool entries are numbered from 1, so slot 0
		// of utf8 stays null.
		buf.position(8);
		int cpCount = buf.getShort() & 0xffff;
		String[] utf8 = new String[cpCount];
		for (int i = 1; i < cpCount; i++) {
			int tag = buf.get() & 0xff;
			switch (tag) {
				case 1 -> {
					int len = buf.getShort() & 0xffff;
					byte[] chars = new byte[len];
					buf.get(chars);
					utf8[i] = new String(chars);
				}
				// Other entries are skipped by their fixed payload size, and the eight-byte kind
				// also fills two pool slots, hence the extra i++. After an unknown tag the
				// following offsets are unknown, so an empty set is returned.
				case 3, 4, 9, 10, 11, 12, 17, 18 -> buf.getInt();
				case 5, 6 -> { buf.getLong(); i++; }
				case 7, 8, 16, 19, 20 -> buf.getShort();
				case 15 -> {
					buf.get();
					buf.getShort();
				}
				default -> {
					return Set.of();
				}
			}
		}
		// Skips the access flags, this-class and super-class indexes, then two bytes per interface
		// and all fields, to reach the method table.
		buf.getShort();
		buf.getShort();
		buf.getShort();
		int interfaces = buf.getShort() & 0xffff;
		buf.position(buf.position() + interfaces * 2);
		skipMembers(buf);
		Set<String> names = new HashSet<>();
		int methods = buf.getShort() & 0xffff;
		for (int i = 0; i < methods; i++) {
			buf.getShort();
			int nameIndex = buf.getShort() & 0xffff;
			int descIndex = buf.getShort() & 0xffff;
			// Indexes outside the pool, or pointing at non-string entries, are skipped rather than
			// failing.
			if (nameIndex < utf8.length && utf8[nameIndex] != null
					&& descIndex < utf8.length && utf8[descIndex] != null) {
				names.add(utf8[nameIndex] + utf8[descIndex]);
			}
			skipAttributes(buf);
		}
		return names;
	}

	private static void skipMembers(ByteBuffer buf) {
		int fields = buf.getShort() & 0xffff;
		for (int i = 0; i < fields; i++) {
			buf.getShort();
			buf.getShort();
			buf.getShort();
			skipAttributes(buf);
		}
	}

	private static void skipAttributes(ByteBuffer buf) {
		int attrs = buf.getShort() & 0xffff;
		for (int i = 0; i < attrs; i++) {
			buf.getShort();
			int len = buf.getInt();
			buf.position(buf.position() + len);
		}
	}
}
