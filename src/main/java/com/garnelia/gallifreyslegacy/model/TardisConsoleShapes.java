/*
 * Turns console geo and animation JSON into block-space collision shapes, control and scanner
 * boxes, and wireframe outlines for a console spread over a grid of cells, 7 by 8 by 7, around its
 * origin block. reload() builds one Bake per console type: it reads the bones and clips, splits
 * the bones into still and moving sets, and precomputes the still shapes and the full cell
 * footprint for each horizontal facing. Each public query first resolves its bake through bake(),
 * which also stores it in a thread-local. sample() and posedShapes() read that thread-local later,
 * so a bake must be resolved before any bone is posed. Moving bones are posed along their parent
 * chain, with poses quantized so the string keys of the posed and composed caches repeat. Shared
 * maps are read and written under one lock.
 */
package com.garnelia.gallifreyslegacy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlId;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleModelContract;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleVisuals;
import com.garnelia.gallifreyslegacy.content.TardisConsoleRegistry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Collision and outline geometry for TARDIS consoles, baked from each console's geo and
 * animation files. Static bones are sliced into cells once per facing, while moving bones
 * are posed per query and cached by their pose stamp.
 */
public final class TardisConsoleShapes {

	/**
	 * Cells may lie at most this many blocks from the origin along x and z, and at most MAX_UP
	 * blocks above it, never below; addCube and addOriented drop any cell that fails
	 * Cell.inLimits.
	 */
	public static final int MAX_HORIZ = 3;
	public static final int MAX_UP = 7;
	/**
	 * Number of quantization steps used for control swings, rotor playback time and the sweep
	 * samples in unionCells; more steps mean finer poses but more distinct cache keys.
	 */
	private static final int BUCKETS = 8;

	/**
	 * Block offset of one cell from the console's origin block, in the rotated block-space frame,
	 * so the same model gives different cells at different facings.
	 */
	public record Cell(int dx, int dy, int dz) {
		public boolean isOrigin() { return dx == 0 && dy == 0 && dz == 0; }
		/**
		 * Example: (3, 7, -3) is inside the limits, while (0, -1, 0) and (4, 0, 0) are outside.
		 */
		public boolean inLimits() {
			return Math.abs(dx) <= MAX_HORIZ && Math.abs(dz) <= MAX_HORIZ
					&& dy >= 0 && dy <= MAX_UP;
		}
	}

	static final ResourceLocation DEFAULT_TYPE =
			ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", "consoles/hartnell");

	/**
	 * One model bone, in model pixels with the model origin at the block's x/z centre, which is
	 * why every conversion adds 8 to x and z before dividing by 16.
	 */
	private static final class Bone {
		final String name;
		@Nullable final String parent;
		final double pivotX, pivotY, pivotZ;
		/**
		 * Axis-aligned bounds of each collision solid, used for control boxes, the cell footprint
		 * and posing.
		 */
		final List<TardisExteriorShapes.ModelBox> cubes = new ArrayList<>();
		/** Collision solids; {@link #cubes} holds their bounds. */
		final List<OrientedCubeBaker.CollisionSolid> solids = new ArrayList<>();
		/** View-only cubes, filled only for {@code scanner_screen}. */
		final List<TardisExteriorShapes.ModelBox> visual = new ArrayList<>();
		/**
		 * True for the rotor and for every control_ bone, the only bones whose own pose comes from
		 * a clip; their descendants count as moving only through moves().
		 */
		final boolean posed;
		Bone(String name, @Nullable String parent, double pivotX, double pivotY, double pivotZ) {
			this.name = name;
			this.parent = parent;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.pivotZ = pivotZ;
			this.posed = "rotor".equals(name) || name.startsWith("control_");
		}
	}

	/**
	 * A bone's animated offset, with translation in pixels and rotation in degrees, as apply()
	 * converts it with toRadians.
	 */
	private record Xform(double px, double py, double pz,
			double rx, double ry, double rz) {
		static final Xform IDENTITY = new Xform(0, 0, 0, 0, 0, 0);
		/**
		 * Linear blend toward another pose; at t at or below 0 it returns this, and at or above 1
		 * it returns the target object unchanged. Example: px going from 0 to 4 at t 0.25 gives 1.
		 */
		Xform lerp(Xform to, float t) {
			if (t <= 0f) return this;
			if (t >= 1f) return to;
			float u = 1f - t;
			return new Xform(px * u + to.px * t, py * u + to.py * t, pz * u + to.pz * t,
					rx * u + to.rx * t, ry * u + to.ry * t, rz * u + to.rz * t);
		}
		/**
		 * Positions round to whole pixels and rotations to 7.5-degree steps, so rx 10 stamps as 1
		 * and rx 12 stamps as 2.
		 */
		String stamp() {
			// rounded so poses that differ only slightly share a cache key
			return Math.round(px) + "," + Math.round(py) + "," + Math.round(pz)
					+ "/" + Math.round(rx / 7.5) + "," + Math.round(ry / 7.5)
					+ "," + Math.round(rz / 7.5);
		}
	}

	/**
	 * One keyframe: a time in seconds and a three-component value.
	 */
	private record Key(double time, double x, double y, double z) {}

	/**
	 * The position and rotation keys of one bone within one clip, each list sorted by time in
	 * readKeys.
	 */
	private static final class Channel {
		final List<Key> position = new ArrayList<>();
		final List<Key> rotation = new ArrayList<>();
	}

	private static final class Clip {
		final double length;
		final boolean loop;
		final Map<String, Channel> bones;
		Clip(double length, boolean loop, Map<String, Channel> bones) {
			// The 0.05 s floor keeps the millisecond modulus in sample() at 50 or more, so
			// wrapping a looping clip never divides by zero.
			this.length = Math.max(0.05, length);
			this.loop = loop;
			this.bones = bones;
		}
	}

	/**
	 * Guards BAKES and the posed and composed caches of every bake; reload() and the fallback path
	 * of bake() build whole bakes while holding it.
	 */
	private static final Object LOCK = new Object();
	/** One shape bake per console type. */
	private static final Map<ResourceLocation, Bake> BAKES = new HashMap<>();
	/** The bake most recently resolved on this thread; pose sampling reads its clips. */
	private static final ThreadLocal<Bake> ACTIVE = new ThreadLocal<>();
	/** Padding, in pixels, around control boxes. */
	private static final double CONTROL_PAD = 0.5;

	/**
	 * Everything derived for one console type. The lists and per-facing maps are assigned once,
	 * when the bake is built. The two cache maps grow as new poses are queried and are dropped
	 * together with the bake on reload().
	 */
	private static final class Bake {
		final ResourceLocation type;
		Map<String, Bone> bones = Map.of();
		Map<String, Clip> clips = Map.of();
		List<Bone> stillBones = List.of();
		List<Bone> movingBones = List.of();
		Map<Direction, Map<Cell, VoxelShape>> stillByFacing = Map.of();
		Map<Direction, List<Cell>> cellsByFacing = Map.of();
		/**
		 * Posed cells of each moving bone, keyed by facing data value and chain stamp; filled by
		 * posedShapes().
		 */
		final Map<String, Map<Cell, VoxelShape>> posed = new HashMap<>();
		/**
		 * Final per-cell shapes, keyed by the string that shape() assembles.
		 */
		final Map<String, VoxelShape> composed = new HashMap<>();
		Bake(ResourceLocation type) { this.type = type; }
	}

	private TardisConsoleShapes() {}

	/**
	 * Rebuilds every bake from scratch. A null manager makes readJson read classpath assets only.
	 * The default type is always listed first, duplicate registry ids are skipped, and any failure
	 * while listing registered types is swallowed so the default still bakes.
	 */
	public static void reload(@Nullable ResourceManager manager) {
		List<ResourceLocation> types = new ArrayList<>();
		types.add(DEFAULT_TYPE);
		// Bake the default type plus every registered console type.
		try {
			for (ResourceLocation id : TardisConsoleRegistry.ids())
				if (!types.contains(id)) types.add(id);
		} catch (Throwable ignored) {}
		synchronized (LOCK) {
			// The clear and refill both happen under LOCK, so no reader sees a half-filled map.
			// remove() clears only the calling thread's active bake; other threads keep their last
			// Bake object until their next bake() call.
			BAKES.clear();
			for (ResourceLocation type : types)
				BAKES.put(type, buildBake(manager, type));
			ACTIVE.remove();
		}
	}

	/** The bake for a console type, falling back to the default type when it is unknown or
	 *  has no bones. The result also becomes this thread's active bake. */
	private static Bake bake(ResourceLocation type) {
		// A null type is treated as the default console.
		ResourceLocation id = type == null ? DEFAULT_TYPE : type;
		synchronized (LOCK) {
			Bake found = BAKES.get(id);
			// A type that reload() never baked reuses the default bake instead of getting one of
			// its own.
			if (found == null && !id.equals(DEFAULT_TYPE)) found = BAKES.get(DEFAULT_TYPE);
			if (found == null) {
				// Reached only when the default is not cached, for example before the first
				// reload(). Checked case by case, the condition below always names the default
				// type, and with no resource manager the build reads classpath assets.
				found = buildBake(null, id.equals(DEFAULT_TYPE) || BAKES.containsKey(DEFAULT_TYPE)
						? id : DEFAULT_TYPE);
				boolean classicFallback = found.bones.isEmpty() && !id.equals(DEFAULT_TYPE);
				if (classicFallback) {
					Bake classic = BAKES.get(DEFAULT_TYPE);
					if (classic == null) classic = buildBake(null, DEFAULT_TYPE);
					BAKES.put(DEFAULT_TYPE, classic);
					found = classic;
				}
				BAKES.put(found.type, found);
			}
			// Recording the bake here is what lets sample() and posedShapes() find the right clips
			// and caches later in the same query.
			ACTIVE.set(found);
			return found;
		}
	}

	/**
	 * Used by pose sampling; if this thread never resolved a bake, this resolves and activates the
	 * default one.
	 */
	private static Bake active() {
		Bake bake = ACTIVE.get();
		return bake != null ? bake : bake(DEFAULT_TYPE);
	}

	/**
	 * Builds one bake without touching shared state. Example: consoles/hartnell reads
	 * geo/consoles/hartnell/console.geo.json and animations/consoles/hartnell.animation.json,
	 * while a type without the consoles/ prefix uses its whole path as the leaf.
	 */
	private static Bake buildBake(@Nullable ResourceManager manager, ResourceLocation type) {
		String leaf = type.getPath().startsWith("consoles/")
				? type.getPath().substring("consoles/".length()) : type.getPath();
		String geo = "geo/consoles/" + leaf + "/console.geo.json";
		String anim = "animations/consoles/" + leaf + ".animation.json";
		Map<String, Bone> nextBones = loadBones(manager, geo);
		Map<String, Clip> nextClips = loadClips(manager, anim);
		List<Bone> still = new ArrayList<>();
		List<Bone> moving = new ArrayList<>();
		for (Bone bone : nextBones.values()) {
			// Bones without cubes stay in the bone map as parents but add no shape; a bone is
			// moving when it or any ancestor is posed.
			if (bone.cubes.isEmpty()) continue;
			if (moves(bone, nextBones)) moving.add(bone);
			else still.add(bone);
		}
		Map<Direction, Map<Cell, VoxelShape>> stillShapes = new EnumMap<>(Direction.class);
		Map<Direction, List<Cell>> cells = new EnumMap<>(Direction.class);
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			Map<Cell, VoxelShape> sliced = sliceBones(still, facing);
			// An empty model still gets a full block at the origin for each facing, so the origin
			// cell is never shapeless.
			if (sliced.isEmpty()) sliced.put(new Cell(0, 0, 0), Shapes.block());
			stillShapes.put(facing, sliced);
			// cells() answers from this footprint, which covers the still bones at rest and the
			// swept poses of the posed bones.
			cells.put(facing, unionCells(still, moving, facing, nextBones, nextClips));
		}
		Bake bake = new Bake(type);
		bake.bones = nextBones;
		bake.clips = nextClips;
		bake.stillBones = List.copyOf(still);
		bake.movingBones = List.copyOf(moving);
		bake.stillByFacing = stillShapes;
		bake.cellsByFacing = cells;
		return bake;
	}

	/**
	 * The scanner screen's bounds in block space, unposed. Null when the console has no
	 * screen bone or the bone has no cubes.
	 */
	@Nullable
	public static AABB scannerGlass(Direction facing) { return scannerGlass(DEFAULT_TYPE, facing); }

	@Nullable
	public static AABB scannerGlass(ResourceLocation type, Direction facing) {
		// A null or vertical facing falls back to SOUTH.
		Direction use = facing != null && facing.getAxis().isHorizontal() ? facing : Direction.SOUTH;
		Bake bake = bake(type);
		Bone bone;
		// Only the bone map lookup needs the lock; the bone's lists are read afterwards.
		synchronized (LOCK) { bone = bake.bones.get("scanner_screen"); }
		if (bone == null) return null;
		// prefer the view-only face over the collision cubes when there is one
		List<TardisExteriorShapes.ModelBox> glass =
				bone.visual.isEmpty() ? bone.cubes : bone.visual;
		if (glass.isEmpty()) return null;
		double x1 = Double.POSITIVE_INFINITY, y1 = Double.POSITIVE_INFINITY, z1 = Double.POSITIVE_INFINITY;
		double x2 = Double.NEGATIVE_INFINITY, y2 = Double.NEGATIVE_INFINITY, z2 = Double.NEGATIVE_INFINITY;
		for (TardisExteriorShapes.ModelBox cube : glass) {
			x1 = Math.min(x1, cube.minX()); y1 = Math.min(y1, cube.minY()); z1 = Math.min(z1, cube.minZ());
			x2 = Math.max(x2, cube.maxX()); y2 = Math.max(y2, cube.maxY()); z2 = Math.max(z2, cube.maxZ());
		}
		// The union of the glass cubes, rotated to the facing and converted to block units.
		// Example at NORTH: x from -4 to 4 pixels becomes (−4 + 8) / 16 = 0.25 to 0.75; y is only
		// divided by 16.
		double[] f = turn(x1, z1, x2, z2, use);
		return new AABB((f[0] + 8) / 16.0, y1 / 16.0, (f[1] + 8) / 16.0,
				(f[2] + 8) / 16.0, y2 / 16.0, (f[3] + 8) / 16.0);
	}

	/**
	 * One control's block-space bounds, posed through its whole parent chain for the
	 * current visuals. Null when the console has no such control bone.
	 */
	@Nullable
	public static AABB controlBox(ConsoleControlId id, Direction facing,
			@Nullable ConsoleVisuals v, long tick) {
		return controlBox(DEFAULT_TYPE, id, facing, v, tick);
	}

	@Nullable
	public static AABB controlBox(ResourceLocation type, ConsoleControlId id,
			Direction facing, @Nullable ConsoleVisuals v, long tick) {
		// Unlike scannerGlass, each cube is posed through alongChain with the given visuals and
		// tick before the union, so the box follows an animated control and already includes
		// CONTROL_PAD.
		Direction use = facing != null && facing.getAxis().isHorizontal() ? facing : Direction.SOUTH;
		Bake bake = bake(type);
		Bone bone; Map<String,Bone> bones;
		synchronized (LOCK) {
			bone = bake.bones.get(ConsoleModelContract.controlBone(id));
			bones = bake.bones;
		}
		if (bone == null || bone.cubes.isEmpty()) return null;
		double x1 = Double.POSITIVE_INFINITY, y1 = Double.POSITIVE_INFINITY,
				z1 = Double.POSITIVE_INFINITY;
		double x2 = Double.NEGATIVE_INFINITY, y2 = Double.NEGATIVE_INFINITY,
				z2 = Double.NEGATIVE_INFINITY;
		for (var cube : bone.cubes) {
			var posed = alongChain(bone, cube, bones, v, tick);
			x1 = Math.min(x1, posed.minX()); y1 = Math.min(y1, posed.minY());
			z1 = Math.min(z1, posed.minZ());
			x2 = Math.max(x2, posed.maxX()); y2 = Math.max(y2, posed.maxY());
			z2 = Math.max(z2, posed.maxZ());
		}
		double[] f = turn(x1, z1, x2, z2, use);
		return new AABB((f[0] + 8) / 16.0, y1 / 16.0, (f[1] + 8) / 16.0,
				(f[2] + 8) / 16.0, y2 / 16.0, (f[3] + 8) / 16.0);
	}

	/** The collision shape of one console cell, with moving bones in their current pose. */
	public static VoxelShape shape(Direction facing, int dx, int dy, int dz,
			@Nullable ConsoleVisuals visuals, long gameTime) {
		return shape(DEFAULT_TYPE, facing, dx, dy, dz, visuals, gameTime);
	}

	public static VoxelShape shape(ResourceLocation type, Direction facing,
			int dx, int dy, int dz, @Nullable ConsoleVisuals visuals, long gameTime) {
		// facing must be non-null here, unlike scannerGlass and outline, which accept null.
		Direction use = facing.getAxis().isVertical() ? Direction.SOUTH : facing;
		Cell cell = new Cell(dx, dy, dz);
		Bake bake = bake(type);
		List<Bone> moving; Map<String, Bone> bones;
		synchronized (LOCK) { moving = bake.movingBones; bones = bake.bones; }
		// The key names the type, the facing's data value, the cell, and the chain stamp of every
		// moving bone in bake order. A change in any bone's quantized pose, or in an ancestor's,
		// therefore yields a new key. Example prefix for SOUTH at cell (0, 1, 0):
		// gallifreys_legacy:consoles/hartnell:3:0,1,0.
		StringBuilder key = new StringBuilder();
		key.append(bake.type).append(':');
		key.append(use.get3DDataValue()).append(':').append(dx).append(',').append(dy).append(',').append(dz);
		for (Bone bone : moving) key.append(';').append(chainStamp(bone, bones, visuals, gameTime));
		String composedKey = key.toString();
		synchronized (LOCK) {
			VoxelShape cached = bake.composed.get(composedKey);
			if (cached != null) return cached;
		}
		// On a miss the still shape for the cell is joined with each moving bone's posed piece for
		// the same cell. Two threads missing the same key can both build it; the later put
		// replaces the earlier one.
		VoxelShape result;
		synchronized (LOCK) {
			Map<Cell, VoxelShape> cells = bake.stillByFacing.get(use);
			result = cells == null ? Shapes.empty() : cells.getOrDefault(cell, Shapes.empty());
		}
		VoxelShape posed = Shapes.empty();
		for (Bone bone : moving) {
			Map<Cell, VoxelShape> part = posedShapes(bone, use, bones, visuals, gameTime);
			VoxelShape piece = part.get(cell);
			if (piece != null && !piece.isEmpty()) posed = Shapes.or(posed, piece);
		}
		// Shapes.or is skipped when either side is empty.
		result = result.isEmpty() ? posed : posed.isEmpty() ? result : Shapes.or(result, posed);
		// merge touching boxes before the shape is cached
		if (!result.isEmpty()) result = result.optimize();
		synchronized (LOCK) { bake.composed.put(composedKey, result); }
		return result;
	}

	/** Every cell the console can occupy at one facing, including all swept poses. */
	public static List<Cell> cells(Direction facing) { return cells(DEFAULT_TYPE, facing); }

	/**
	 * Returns the immutable list made by unionCells; a facing with no entry gives an empty list.
	 */
	public static List<Cell> cells(ResourceLocation type, Direction facing) {
		Direction use = facing.getAxis().isVertical() ? Direction.SOUTH : facing;
		Bake bake = bake(type);
		synchronized (LOCK) {
			List<Cell> cells = bake.cellsByFacing.get(use);
			return cells == null ? List.of() : cells;
		}
	}

	/**
	 * Walks from the bone up through its parents by name and stops at a missing or absent parent.
	 */
	private static boolean moves(Bone bone, Map<String, Bone> map) {
		for (Bone at = bone; at != null; at = at.parent == null ? null : map.get(at.parent))
			if (at.posed) return true;
		return false;
	}

	/** One bone's local pose. Control swings are quantized into {@link #BUCKETS} steps so
	 *  the pose stamps, and with them the shape caches, stay bounded. */
	private static Xform localPose(Bone bone, @Nullable ConsoleVisuals visuals, long gameTime) {
		// The rotor plays the clip named by the visuals, or animation.console.rotor_off when there
		// are no visuals, at a time quantized by rotorSeconds.
		if ("rotor".equals(bone.name)) {
			String clip = visuals == null ? "animation.console.rotor_off" : visuals.rotorClip();
			return sample(clip, bone.name, rotorSeconds(clip, gameTime));
		}
		if (!bone.name.startsWith("control_")) return Xform.IDENTITY;
		ConsoleControlId id = ConsoleControlId.byName(bone.name.substring("control_".length()));
		if (id == null || visuals == null) return Xform.IDENTITY;
		// A control's settled pose is its live clip sampled at 0 s. While it swings, the blend
		// weight snaps to a bucket midpoint. Example: swing 0.3 gives bucket floor(2.4) = 2 and
		// weight 2.5 / 8 = 0.3125, measured from the settledClip pose toward the live pose.
		String live = visuals.controlClip(id, gameTime);
		float transition = visuals.swing(id, gameTime);
		Xform settled = sample(live, bone.name, 0);
		if (transition >= 0.999f) return settled;
		int bucket = Mth.clamp((int) (transition * BUCKETS), 0, BUCKETS - 1);
		float snapped = (bucket + 0.5f) / BUCKETS;
		return sample(visuals.settledClip(id), bone.name, 0).lerp(settled, snapped);
	}

	/**
	 * Non-looping or unknown clips play at 0 s. Otherwise the loop is split into 8 equal tick
	 * ranges. Example: a 2 s clip lasts 40 ticks; gameTime 125 gives 125 mod 40 = 5, bucket 5 * 8
	 * / 40 = 1, and 1.5 / 8 * 2 = 0.375 s.
	 */
	private static double rotorSeconds(String clip, long gameTime) {
		Clip data = active().clips.get(clip);
		if (data == null || !data.loop) return 0;
		long duration = Math.max(1, Math.round(data.length * 20.0));
		long bucket = Math.floorMod(gameTime, duration) * BUCKETS / duration;
		return (bucket + 0.5) / BUCKETS * data.length;
	}

	/**
	 * Reads clips from the thread's active bake, so the caller must have resolved it with bake().
	 * Looping clips wrap in whole milliseconds: seconds 2.5 on a 2 s clip gives 2500 mod 2000 =
	 * 500, so 0.5 s. Non-looping clips hold at their length.
	 */
	private static Xform sample(String clipName, String boneName, double seconds) {
		Clip clip = active().clips.get(clipName);
		if (clip == null) return Xform.IDENTITY;
		Channel channel = clip.bones.get(boneName);
		if (channel == null) return Xform.IDENTITY;
		double t = clip.loop
				? Math.floorMod(Math.round(seconds * 1000.0), Math.round(clip.length * 1000.0)) / 1000.0
				: Math.min(seconds, clip.length);
		double[] p = channelValue(channel.position, t, clip.loop, clip.length);
		double[] r = channelValue(channel.rotation, t, clip.loop, clip.length);
		return new Xform(p[0], p[1], p[2], r[0], r[1], r[2]);
	}

	/**
	 * Relies on keys sorted by time. No keys gives zero, and a single key is constant everywhere.
	 */
	private static double[] channelValue(List<Key> keys, double t, boolean loop, double length) {
		if (keys.isEmpty()) return new double[] { 0, 0, 0 };
		if (keys.size() == 1) return new double[] { keys.get(0).x, keys.get(0).y, keys.get(0).z };
		Key a = keys.get(0);
		Key b = keys.get(keys.size() - 1);
		// Before the first key of a looping clip, the value blends from the last key across the
		// wrap. Example: keys at 0.5 s and 1.5 s in a 2 s clip, t 0.25: span = 0.5 + 0.5 = 1, k =
		// (0.25 + 2 − 1.5) / 1 = 0.75.
		if (loop && t < a.time) {
			a = keys.get(keys.size() - 1);
			b = keys.get(0);
			double span = (length - a.time) + b.time;
			double k = span <= 1.0e-6 ? 0 : (t + length - a.time) / span;
			return lerpKey(a, b, k);
		}
		// a becomes the last key at or before t and b the first key at or after it. Past the last
		// key both are the last key, and before the first key of a non-looping clip both are the
		// first key, so the zero span holds that key's value.
		for (int i = 0; i < keys.size(); i++) {
			Key key = keys.get(i);
			if (key.time <= t) a = key;
			if (key.time >= t) { b = key; break; }
		}
		double span = b.time - a.time;
		double k = span <= 1.0e-6 ? 0 : (t - a.time) / span;
		return lerpKey(a, b, k);
	}

	private static double[] lerpKey(Key a, Key b, double k) {
		double u = 1.0 - k;
		return new double[] { a.x * u + b.x * k, a.y * u + b.y * k, a.z * u + b.z * k };
	}

	/** Cells covered by one moving bone in its current pose, cached by pose stamp. */
	private static Map<Cell, VoxelShape> posedShapes(Bone bone, Direction facing,
			Map<String, Bone> map, @Nullable ConsoleVisuals visuals, long gameTime) {
		// Facing value plus chain stamp is enough as a key because the map belongs to the active
		// bake, which fixes the type.
		String key = facing.get3DDataValue() + "|" + chainStamp(bone, map, visuals, gameTime);
		synchronized (LOCK) {
			Map<Cell, VoxelShape> cached = active().posed.get(key);
			if (cached != null) return cached;
		}
		Map<Cell, VoxelShape> built = new HashMap<>();
		for (var cube : bone.cubes)
			addCube(built, facing, alongChain(bone, cube, map, visuals, gameTime));
		// Each cell shape is optimized once before caching, so later shape() calls or fewer boxes.
		built.replaceAll((c, shape) -> shape.optimize());
		synchronized (LOCK) { active().posed.put(key, built); }
		return built;
	}

	/**
	 * Slice a group of bones into cells for one facing. Oriented solids are voxelized per
	 * cell by {@link OrientedCubeBaker}.
	 */
	private static Map<Cell, VoxelShape> sliceBones(List<Bone> group, Direction facing) {
		// Bones with parsed solids use them, so oriented solids are voxelized exactly; a bone with
		// none falls back to its plain cubes.
		Map<Cell, VoxelShape> out = new HashMap<>();
		for (Bone bone : group) {
			if (!bone.solids.isEmpty()) {
				for (var solid : bone.solids) {
					if (solid.oriented() == null) addCube(out, facing, solid.bounds());
					else addOriented(out, facing, solid);
				}
			} else {
				for (var cube : bone.cubes) addCube(out, facing, cube);
			}
		}
		out.replaceAll((c, s) -> s.optimize());
		return out;
	}

	/**
	 * The bone's name followed by one pose stamp per bone from itself up to the root, so a
	 * parent's motion re-keys every child.
	 */
	private static String chainStamp(Bone bone, Map<String, Bone> map,
			@Nullable ConsoleVisuals visuals, long gameTime) {
		StringBuilder out = new StringBuilder(bone.name);
		for (Bone at = bone; at != null; at = at.parent == null ? null : map.get(at.parent))
			out.append('|').append(localPose(at, visuals, gameTime).stamp());
		return out.toString();
	}

	/**
	 * Pose one cube through its bone's whole parent chain. Control cubes are not thickened
	 * but padded by {@link #CONTROL_PAD} afterwards.
	 */
	private static TardisExteriorShapes.ModelBox alongChain(Bone bone,
			TardisExteriorShapes.ModelBox cube, Map<String, Bone> map,
			@Nullable ConsoleVisuals visuals, long gameTime) {
		// The bone's own pose is applied first, then each ancestor's in turn out to the root, each
		// about that bone's pivot. Controls skip the thin-box inflation and are padded only once,
		// after the whole chain.
		boolean control = bone.name.startsWith("control_");
		TardisExteriorShapes.ModelBox out = cube;
		for (Bone at = bone; at != null; at = at.parent == null ? null : map.get(at.parent)) {
			out = apply(out, at.pivotX, at.pivotY, at.pivotZ,
					localPose(at, visuals, gameTime), !control);
		}
		return control ? pad(out, CONTROL_PAD) : out;
	}

	/**
	 * Grows the box by the given amount on every side; with 0.5 a 2-pixel-wide box becomes 3
	 * pixels wide.
	 */
	private static TardisExteriorShapes.ModelBox pad(TardisExteriorShapes.ModelBox b, double pad) {
		return new TardisExteriorShapes.ModelBox(b.minX() - pad, b.minY() - pad, b.minZ() - pad,
				b.maxX() + pad, b.maxY() + pad, b.maxZ() + pad);
	}

	private static void addCube(Map<Cell, VoxelShape> out, Direction facing,
			TardisExteriorShapes.ModelBox cube) {
		// Boxes thinner than 0.001 px on any axis after turning add nothing.
		double yA = cube.minY(), yB = cube.maxY();
		double[] f = turn(cube.minX(), cube.minZ(), cube.maxX(), cube.maxZ(), facing);
		double xA = f[0] + 8, zA = f[1] + 8, xB = f[2] + 8, zB = f[3] + 8;
		if (xB - xA < 0.001 || yB - yA < 0.001 || zB - zA < 0.001) return;
		// floor, not truncation: negative bones must not duplicate cell zero.
		int cx0 = Mth.floor(xA / 16.0), cx1 = Mth.floor((xB - 1.0e-4) / 16.0);
		int cy0 = Mth.floor(yA / 16.0), cy1 = Mth.floor((yB - 1.0e-4) / 16.0);
		int cz0 = Mth.floor(zA / 16.0), cz1 = Mth.floor((zB - 1.0e-4) / 16.0);
		// Example: xA −4 and xB 16 give cx0 = floor(−0.25) = −1 and cx1 = floor(15.9999 / 16) = 0,
		// so the box covers cells −1 and 0; the 1e-4 keeps a face lying exactly on 16 out of cell
		// 1.
		for (int ix = cx0; ix <= cx1; ix++) for (int iy = cy0; iy <= cy1; iy++)
			for (int iz = cz0; iz <= cz1; iz++) {
				Cell cell = new Cell(ix, iy, iz);
				if (!cell.inLimits()) continue;
				// Clips the box to this cell, expresses it in cell-local pixels from 0 to 16, and
				// lets OrientedCubeBaker snap the edges.
				double lx0 = OrientedCubeBaker.snapMin(Mth.clamp(Math.max(xA, ix * 16.0) - ix * 16.0, 0, 16));
				double lx1 = OrientedCubeBaker.snapMax(Mth.clamp(Math.min(xB, (ix + 1) * 16.0) - ix * 16.0, 0, 16));
				double ly0 = OrientedCubeBaker.snapMin(Mth.clamp(Math.max(yA, iy * 16.0) - iy * 16.0, 0, 16));
				double ly1 = OrientedCubeBaker.snapMax(Mth.clamp(Math.min(yB, (iy + 1) * 16.0) - iy * 16.0, 0, 16));
				double lz0 = OrientedCubeBaker.snapMin(Mth.clamp(Math.max(zA, iz * 16.0) - iz * 16.0, 0, 16));
				double lz1 = OrientedCubeBaker.snapMax(Mth.clamp(Math.min(zB, (iz + 1) * 16.0) - iz * 16.0, 0, 16));
				// Pieces thinner than 0.05 px after snapping are dropped, and pieces landing in
				// the same cell are joined with Shapes.or.
				if (lx1 - lx0 < 0.05 || ly1 - ly0 < 0.05 || lz1 - lz0 < 0.05) continue;
				VoxelShape piece = Block.box(lx0, ly0, lz0, lx1, ly1, lz1);
				out.merge(cell, piece, Shapes::or);
			}
	}

	/** Voxelize one oriented solid separately in every cell its bounds touch. */
	private static void addOriented(Map<Cell, VoxelShape> out, Direction facing,
			OrientedCubeBaker.CollisionSolid solid) {
		// Cells are chosen from the solid's axis-aligned bounds, as in addCube; each one is
		// voxelized with that cell's corner in pixels, and cells that come out empty are skipped.
		var box = solid.bounds();
		double[] foot = turn(box.minX(), box.minZ(), box.maxX(), box.maxZ(), facing);
		double fxa = foot[0] + 8, fza = foot[1] + 8, fxb = foot[2] + 8, fzb = foot[3] + 8;
		double ya = box.minY(), yb = box.maxY();
		int cx0 = Mth.floor(fxa / 16.0), cx1 = Mth.floor((fxb - 1.0e-4) / 16.0);
		int cy0 = Mth.floor(ya / 16.0), cy1 = Mth.floor((yb - 1.0e-4) / 16.0);
		int cz0 = Mth.floor(fza / 16.0), cz1 = Mth.floor((fzb - 1.0e-4) / 16.0);
		for (int ix = cx0; ix <= cx1; ix++) for (int iy = cy0; iy <= cy1; iy++)
			for (int iz = cz0; iz <= cz1; iz++) {
				Cell cell = new Cell(ix, iy, iz);
				if (!cell.inLimits()) continue;
				VoxelShape part = OrientedCubeBaker.voxelizeConsoleCell(
						solid.oriented(), facing, ix * 16.0, iy * 16.0, iz * 16.0);
				if (part.isEmpty()) continue;
				out.merge(cell, part, Shapes::or);
			}
	}

	/** Rotate a model-space xz rectangle to the given facing; returns min x, min z, max x, max z. */
	private static double[] turn(double x1, double z1, double x2, double z2, Direction facing) {
		double nx1, nz1, nx2, nz2;
		switch (facing) {
			case SOUTH -> { nx1 = -x2; nz1 = -z2; nx2 = -x1; nz2 = -z1; }
			case EAST -> { nx1 = -z2; nz1 = x1; nx2 = -z1; nz2 = x2; }
			case WEST -> { nx1 = z1; nz1 = -x2; nx2 = z2; nz2 = -x1; }
			default -> { nx1 = x1; nz1 = z1; nx2 = x2; nz2 = z2; }
		}
		return new double[] { Math.min(nx1, nx2), Math.min(nz1, nz2),
				Math.max(nx1, nx2), Math.max(nz1, nz2) };
	}

	private static TardisExteriorShapes.ModelBox apply(
			TardisExteriorShapes.ModelBox b, double pivX, double pivY, double pivZ, Xform xf) {
		return apply(b, pivX, pivY, pivZ, xf, true);
	}

	private static TardisExteriorShapes.ModelBox apply(
			TardisExteriorShapes.ModelBox b, double pivX, double pivY, double pivZ, Xform xf,
			boolean inflateThin) {
		// An all-zero pose returns the same box, and also skips inflateThin.
		if (xf.px == 0 && xf.py == 0 && xf.pz == 0
				&& xf.rx == 0 && xf.ry == 0 && xf.rz == 0) return b;
		// Angles are in degrees, with x and y negated and z kept as is; the x translation is
		// negated too.
		double sx = Math.toRadians(-xf.rx);
		double sy = Math.toRadians(-xf.ry);
		double sz = Math.toRadians(xf.rz);
		double cx = Math.cos(sx), nx = Math.sin(sx);
		double cy = Math.cos(sy), ny = Math.sin(sy);
		double cz = Math.cos(sz), nz = Math.sin(sz);
		double ox = -xf.px, oy = xf.py, oz = xf.pz;
		double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
		double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		for (double x : new double[] { b.minX(), b.maxX() })
			for (double y : new double[] { b.minY(), b.maxY() })
				for (double z : new double[] { b.minZ(), b.maxZ() }) {
					// Each of the 8 corners is rotated about the pivot, first around x, then y,
					// then z, and then translated. The result is the axis-aligned box around the
					// moved corners.
					double x0 = x - pivX, y0 = y - pivY, z0 = z - pivZ;
					double y1 = y0 * cx - z0 * nx;
					double z1 = y0 * nx + z0 * cx;
					double x2 = x0 * cy + z1 * ny;
					double z2 = -x0 * ny + z1 * cy;
					double x3 = x2 * cz - y1 * nz;
					double y3 = x2 * nz + y1 * cz;
					double wx = x3 + pivX + ox, wy = y3 + pivY + oy, wz = z2 + pivZ + oz;
					minX = Math.min(minX, wx); maxX = Math.max(maxX, wx);
					minY = Math.min(minY, wy); maxY = Math.max(maxY, wy);
					minZ = Math.min(minZ, wz); maxZ = Math.max(maxZ, wz);
				}
		TardisExteriorShapes.ModelBox posed = new TardisExteriorShapes.ModelBox(
				minX, minY, minZ, maxX, maxY, maxZ);
		// inflateThin passes the posed box through
		// TardisExteriorShapes.ensureMinCollisionThickness.
		return inflateThin ? TardisExteriorShapes.ensureMinCollisionThickness(posed) : posed;
	}

	/**
	 * Builds the footprint that cells() returns. Still bones add their rest cubes, and each posed
	 * bone adds its own cubes plus every descendant's, at rest and at 8 samples of each clip that
	 * animates it. Only the posed bone's own pivot and pose are applied here, not its ancestors'.
	 */
	private static List<Cell> unionCells(List<Bone> still, List<Bone> moving, Direction facing,
			Map<String, Bone> map, Map<String, Clip> clips) {
		Map<Cell, VoxelShape> all = new HashMap<>();
		for (Bone bone : still)
			for (var cube : bone.cubes) addCube(all, facing, cube);
		for (Bone bone : map.values()) {
			if (!bone.posed) continue;
			List<TardisExteriorShapes.ModelBox> cubes = new ArrayList<>(bone.cubes);
			for (Bone child : map.values()) if (descends(child, bone, map)) cubes.addAll(child.cubes);
			boolean control = bone.name.startsWith("control_");
			for (var cube : cubes) addCube(all, facing, control ? pad(cube, CONTROL_PAD) : cube);
			for (Clip clip : clips.values()) {
				if (!clip.bones.containsKey(bone.name)) continue;
				for (int b = 0; b < BUCKETS; b++) {
					// Looping clips are sampled at the 8 bucket midpoints at full weight.
					// Non-looping clips use their pose at 0 s blended from rest at weights 1/16,
					// 3/16 up to 13/16, and finally 1.
					double seconds = clip.loop ? (b + 0.5) / BUCKETS * clip.length : 0;
					Xform end = sampleUnlocked(clip, bone.name, seconds);
					float t = clip.loop || b == BUCKETS - 1 ? 1f : (b + 0.5f) / BUCKETS;
					Xform xf = Xform.IDENTITY.lerp(end, t);
					for (var cube : cubes) {
						var posed = apply(cube, bone.pivotX, bone.pivotY, bone.pivotZ, xf, !control);
						addCube(all, facing, control ? pad(posed, CONTROL_PAD) : posed);
					}
				}
			}
		}
		// An empty footprint still reports the origin cell.
		if (all.isEmpty()) all.put(new Cell(0, 0, 0), Shapes.block());
		return List.copyOf(all.keySet());
	}

	/**
	 * Starts at the bone's parent, so a bone never descends from itself.
	 */
	private static boolean descends(Bone bone, Bone parent, Map<String, Bone> map) {
		for (Bone at = bone.parent == null ? null : map.get(bone.parent); at != null;
				at = at.parent == null ? null : map.get(at.parent))
			if (at == parent) return true;
		return false;
	}

	/**
	 * Takes the clip directly instead of looking it up through active(), so it works while a bake
	 * is still being built and is not yet stored; the time is used as given, without wrapping.
	 */
	private static Xform sampleUnlocked(Clip clip, String bone, double seconds) {
		Channel channel = clip.bones.get(bone);
		if (channel == null) return Xform.IDENTITY;
		double[] p = channelValue(channel.position, seconds, clip.loop, clip.length);
		double[] r = channelValue(channel.rotation, seconds, clip.loop, clip.length);
		return new Xform(p[0], p[1], p[2], r[0], r[1], r[2]);
	}

	/**
	 * Missing files or sections yield an empty map rather than an error.
	 */
	private static Map<String, Bone> loadBones(@Nullable ResourceManager manager, String path) {
		JsonObject geo = readJson(manager, path);
		Map<String, Bone> out = new HashMap<>();
		if (geo == null) return out;
		JsonArray geometries = geo.getAsJsonArray("minecraft:geometry");
		if (geometries == null || geometries.isEmpty()) return out;
		// Only the first geometry entry is read.
		JsonObject desc = geometries.get(0).getAsJsonObject();
		JsonArray bones = desc.getAsJsonArray("bones");
		if (bones == null) return out;
		for (var element : bones) {
			if (!element.isJsonObject()) continue;
			JsonObject o = element.getAsJsonObject();
			if (!o.has("name")) continue;
			String name = o.get("name").getAsString();
			String parent = o.has("parent") ? o.get("parent").getAsString() : null;
			double pivotX = 0, pivotY = 0, pivotZ = 0;
			if (o.has("pivot")) {
				var array = o.getAsJsonArray("pivot");
				if (array != null && array.size() >= 3) {
					pivotX = array.get(0).getAsDouble();
					pivotY = array.get(1).getAsDouble();
					pivotZ = array.get(2).getAsDouble();
				}
			}
			// Missing or short pivots count as (0, 0, 0) before conversion.
			var pivot = TardisExteriorShapes.geoPivotToInternal(pivotX, pivotY, pivotZ);
			Bone bone = new Bone(name, parent, pivot.x(), pivot.y(), pivot.z());
			if (o.has("cubes")) {
				for (var cubeElement : o.getAsJsonArray("cubes")) {
					if (!cubeElement.isJsonObject()) continue;
					JsonObject cube = cubeElement.getAsJsonObject();
					// The second argument is true for every bone except controls. A cube that
					// parses to no solid adds nothing, so cubes and solids stay paired one to one.
					var solid = TardisExteriorShapes.parseCollisionSolid(
							cube, !name.startsWith("control_"));
					if (solid != null) { bone.solids.add(solid); bone.cubes.add(solid.bounds()); }
					// the view-only scanner face, kept as authored
					if ("scanner_screen".equals(name)) {
						var face = TardisExteriorShapes.parseGeoCube(cube, false);
						if (face != null) bone.visual.add(face);
					}
				}
			}
			// A later bone with the same name replaces the earlier one.
			out.put(name, bone);
		}
		return out;
	}

	private static Map<String, Clip> loadClips(@Nullable ResourceManager manager, String path) {
		JsonObject file = readJson(manager, path);
		Map<String, Clip> out = new HashMap<>();
		if (file == null || !file.has("animations")) return out;
		for (var e : file.getAsJsonObject("animations").entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			JsonObject clip = e.getValue().getAsJsonObject();
			// Clips without a length get 0.2 s.
			double length = clip.has("animation_length") ? clip.get("animation_length").getAsDouble() : 0.2;
			// Only a JSON boolean true makes a clip loop; any other value, string or non-primitive
			// counts as not looping.
			boolean loop = clip.has("loop") && clip.get("loop").isJsonPrimitive()
					&& clip.get("loop").getAsJsonPrimitive().isBoolean() && clip.get("loop").getAsBoolean();
			Map<String, Channel> bones = new HashMap<>();
			if (clip.has("bones")) {
				for (var be : clip.getAsJsonObject("bones").entrySet()) {
					if (!be.getValue().isJsonObject()) continue;
					JsonObject data = be.getValue().getAsJsonObject();
					Channel channel = new Channel();
					readKeys(data.get("position"), channel.position);
					readKeys(data.get("rotation"), channel.rotation);
					bones.put(be.getKey(), channel);
				}
			}
			out.put(e.getKey(), new Clip(length, loop, bones));
		}
		return out;
	}

	/**
	 * Only object-form channels with numeric time keys are read; an array channel or a non-numeric
	 * key adds no keys.
	 */
	private static void readKeys(@Nullable JsonElement element, List<Key> out) {
		if (element == null || !element.isJsonObject()) return;
		for (var e : element.getAsJsonObject().entrySet()) {
			double time;
			try { time = Double.parseDouble(e.getKey()); } catch (NumberFormatException ignored) { continue; }
			double[] v = vector(e.getValue());
			if (v != null) out.add(new Key(time, v[0], v[1], v[2]));
		}
		// Sorting here is what lets channelValue scan the keys in order.
		out.sort((a, b) -> Double.compare(a.time, b.time));
	}

	/**
	 * A bare array is the value; an object uses its post value in preference to its pre value,
	 * read recursively.
	 */
	@Nullable private static double[] vector(JsonElement element) {
		if (element == null) return null;
		if (element.isJsonArray()) return three(element.getAsJsonArray());
		if (!element.isJsonObject()) return null;
		JsonObject o = element.getAsJsonObject();
		if (o.has("post")) return vector(o.get("post"));
		if (o.has("pre")) return vector(o.get("pre"));
		return null;
	}

	/**
	 * Needs at least three entries; any beyond the third are ignored.
	 */
	@Nullable private static double[] three(JsonArray array) {
		if (array == null || array.size() < 3) return null;
		return new double[] { array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble() };
	}

	@Nullable
	private static JsonObject readJson(@Nullable ResourceManager manager, String path) {
		// The resource manager is tried first. If it has no such file, returns a non-object or
		// throws, which is logged as a warning, the same path is read from the classpath under
		// /assets/gallifreys_legacy/.
		ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("gallifreys_legacy", path);
		if (manager != null) {
			try {
				Optional<Resource> resource = manager.getResource(rl);
				if (resource.isPresent())
					try (BufferedReader reader = resource.get().openAsReader()) {
						JsonElement parsed = JsonParser.parseReader(reader);
						if (parsed.isJsonObject()) return parsed.getAsJsonObject();
					}
			} catch (Exception ex) {
				TardisMod.LOGGER.warn("Failed to read console {}: {}", path, ex.getMessage());
			}
		}
		try (InputStream in = TardisConsoleShapes.class.getResourceAsStream("/assets/gallifreys_legacy/" + path)) {
			if (in == null) return null;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				JsonElement parsed = JsonParser.parseReader(reader);
				return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
			}
		} catch (Exception ex) {
			TardisMod.LOGGER.warn("Failed to read builtin console {}: {}", path, ex.getMessage());
			return null;
		}
	}

	/** Wireframe segments of every static solid of a console type at one facing, in block
	 *  space. Moving bones are left out. */
	public static List<OrientedCubeBaker.Segment> outline(
			ResourceLocation type, Direction facing) {
		// A null or vertical facing falls back to SOUTH.
		Direction use = facing != null && facing.getAxis().isHorizontal() ? facing : Direction.SOUTH;
		Bake bake = bake(type);
		List<OrientedCubeBaker.Segment> out = new ArrayList<>();
		for (Bone bone : bake.stillBones) {
			for (var solid : bone.solids) {
				if (solid.oriented() != null) {
					// oriented solids outline as their true edges, not the box around them
					for (double[] edge : OrientedCubeBaker.edgesInternal(solid.oriented())) {
						// Each edge array holds two endpoints as x, y, z, x, y, z in model pixels,
						// and each endpoint is mapped to block space separately.
						double[] a = blockPoint(edge[0], edge[1], edge[2], use);
						double[] b = blockPoint(edge[3], edge[4], edge[5], use);
						out.add(new OrientedCubeBaker.Segment(a[0], a[1], a[2], b[0], b[1], b[2]));
					}
				} else {
					addBoxEdges(out, solid.bounds(), use);
				}
			}
		}
		return out;
	}

	private static void addBoxEdges(List<OrientedCubeBaker.Segment> out,
			TardisExteriorShapes.ModelBox box, Direction use) {
		// Corners are filled with z changing fastest, so a corner's index is 4 * x + 2 * y + z,
		// with each axis 0 for min and 1 for max.
		double[] xs = { box.minX(), box.maxX() };
		double[] ys = { box.minY(), box.maxY() };
		double[] zs = { box.minZ(), box.maxZ() };
		double[][] corner = new double[8][3];
		int n = 0;
		for (double x : xs) for (double y : ys) for (double z : zs)
			corner[n++] = blockPoint(x, y, z, use);
		// 12 edges = corner indices differing in exactly one axis
		int[][] edges = {
				{ 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, // z
				{ 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }, // y
				{ 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } // x
		};
		for (int[] edge : edges) {
			double[] a = corner[edge[0]], b = corner[edge[1]];
			out.add(new OrientedCubeBaker.Segment(a[0], a[1], a[2], b[0], b[1], b[2]));
		}
	}

	/**
	 * Turns a single point as a zero-size rectangle, then converts it to block units. Example at
	 * NORTH: (−8, 16, 8) pixels becomes (0, 1, 1).
	 */
	private static double[] blockPoint(double x, double y, double z, Direction use) {
		double[] f = turn(x, z, x, z, use);
		return new double[] { (f[0] + 8) / 16.0, y / 16.0, (f[1] + 8) / 16.0 };
	}
}
