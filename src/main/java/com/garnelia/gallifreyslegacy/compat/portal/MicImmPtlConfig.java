/*
 * Builds one NeoForge ModConfigSpec in the static initializer: each option is defined in turn on a
 * single Builder with its comment, key and default, and the numeric ones also get a range, before
 * SPEC is built last. The public accessors read the live value, and when that read throws, as it
 * can before the config has loaded, they return a fallback equal to that option's declared
 * default, so code that runs early behaves as with a fresh config file. DEBUG_LOGGING is the one
 * option with no accessor here.
 */
package com.garnelia.gallifreyslegacy.compat.portal;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for the Immersive Portals compatibility patches.
 */
public final class MicImmPtlConfig {
	/**
	 * The file keys come from the strings passed to define, not from these field names; renaming a
	 * key leaves values saved under the old key unread.
	 */
	public static final ModConfigSpec.BooleanValue SCALE_LOOK_WITH_ZOOM;
	public static final ModConfigSpec.DoubleValue ZOOM_LOOK_STRENGTH;
	public static final ModConfigSpec.BooleanValue STEADY_ZOOM_VIEW;
	public static final ModConfigSpec.BooleanValue BRIDGE_DIMENSION_CHANGE_EVENTS;
	public static final ModConfigSpec.BooleanValue PORTAL_STATE_HYGIENE;
	public static final ModConfigSpec.IntValue REMOTE_WORLD_AMBIENT_TICK_INTERVAL;
	public static final ModConfigSpec.BooleanValue REMOTE_WORLD_MIST_PARTICLES;
	public static final ModConfigSpec.BooleanValue DISTANT_HORIZONS_IN_PORTAL_VIEWS;
	public static final ModConfigSpec.BooleanValue VOXY_LODS_IN_SHADER_PORTAL_VIEWS;
	public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;
	/**
	 * Assigned last in the static block, after every option has been defined on the builder.
	 */
	public static final ModConfigSpec SPEC;

	static {
		// No push or pop is called on this builder, so every key sits at the top level of the
		// config file.
		ModConfigSpec.Builder b = new ModConfigSpec.Builder();

		SCALE_LOOK_WITH_ZOOM = b
			.comment(
				"Slow mouse look down while CinematicZoom is zoomed in, in proportion to the zoom.",
				"Zooming shrinks the field of view but nothing scales the mouse, so vanilla turns the same",
				"number of degrees per pixel however far you are zoomed - at 10x that is ten times as much",
				"of what you can see per flick, which is why aiming while zoomed feels twitchy. CinematicZoom",
				"has no setting of its own for this (its cinematic-camera option is mouse SMOOTHING, a",
				"different thing). Does nothing when not zoomed, and nothing if CinematicZoom is absent.")
			.define("scaleLookWithZoom", true);
		// The range is 0.0 to 1.0 with default 1.0; a saved value outside that range fails the
		// spec's check and does not reach zoomLookStrength.
		ZOOM_LOOK_STRENGTH = b
			.comment(
				"How completely the slow-down follows the zoom. 1.0 = fully proportional (10x zoom turns at",
				"a tenth speed), which keeps the apparent speed on screen identical to unzoomed. Lower values",
				"keep some of the extra speed: 0.5 is a half-way compromise, 0.0 disables the effect.",
				"Only used when scaleLookWithZoom is true.")
			.defineInRange("zoomLookStrength", 1.0, 0.0, 1.0);

		STEADY_ZOOM_VIEW = b
			.comment(
				"Turn off view bobbing while CinematicZoom is zoomed in.",
				"Bobbing swings the camera by a fixed number of degrees, so zooming magnifies it just like",
				"everything else - at high zoom a normal walk throws the view right across the visible field.",
				"Only the bobbing is skipped, and only while zoomed; it returns the moment you zoom out.")
			.define("steadyZoomView", true);

		// Default true; portalStateHygiene below depends on this being on.
		BRIDGE_DIMENSION_CHANGE_EVENTS = b
			.comment(
				"Fire NeoForge's dimension-change events for Immersive Portals crossings.",
				"Immersive Portals reimplements the world change by hand instead of calling changeDimension, so",
				"EntityTravelToDimensionEvent and PlayerEvent$PlayerChangedDimensionEvent never fire when you walk",
				"through a portal. Mods that listen for them therefore skip work they were written to do - the",
				"Aether's dimension title never shows, Iron's Spells never dismisses your summons or tears down a",
				"cast in progress. Turning this on makes those events fire on portal crossings too.",
				"Turn it OFF if a mod misbehaves after a portal trip: these events have never fired on this code",
				"path before, so a listener somewhere may not expect it. Note that a player loitering in a portal",
				"mouth genuinely crosses on every head-bob, so bursts of events there are expected, not a bug.")
			.define("bridgeDimensionChangeEvents", true);

		PORTAL_STATE_HYGIENE = b
			.comment(
				"Tidy up vanilla portal state after an Immersive Portals crossing.",
				"Immersive Portals never clears the entity's in-portal progress (which belongs to the dimension it",
				"just left, and would otherwise be copied onto the re-created entity) and never sets a portal",
				"cooldown. The cooldown is only applied when the block you actually arrive in is a real portal",
				"block, which keeps Immersive Portals' free back-and-forth through its own portals intact while",
				"stopping an arrival inside a legacy portal block from immediately teleporting you again.",
				"Only meaningful when bridgeDimensionChangeEvents is on.")
			.define("portalStateHygiene", true);

		// The range is 0 to 20 with default 0, so a fresh config never runs the scan; a value of 4
		// scans on every fourth request.
		REMOTE_WORLD_AMBIENT_TICK_INTERVAL = b
			.comment(
				"How often to scan a world seen through a portal for vanilla's random block animations",
				"(about 667 blocks around the portal's far side). That scan, plus Atmospherics mist, was half",
				"of every frame in CUS2. 1 = every time Immersive Portals asks, 4 = every fourth time,",
				"0 = never scan. Particles in that world still tick either way, so rain, smoke and flames",
				"seen through a doorway keep moving. Mist has its own switch. Entities, blocks and light",
				"update regardless.")
			.defineInRange("remoteWorldAmbientTickInterval", 0, 0, 20);
		// Default false, so by default mist spawns only in the world the player is in.
		REMOTE_WORLD_MIST_PARTICLES = b
			.comment(
				"Let Atmospherics spawn its ambient mist / air-haze particles in worlds seen only through a",
				"portal. Each of those particles re-blends the biome settings around it every tick, which is",
				"the single most expensive thing a portal view can contain. Off = mist only in the world you",
				"are actually in (the mist inside a portal view is barely visible anyway).")
			.define("remoteWorldMistParticles", false);
		// Defined before DISTANT_HORIZONS_IN_PORTAL_VIEWS even though it is declared after it;
		// only the order of the define calls matters to the builder.
		VOXY_LODS_IN_SHADER_PORTAL_VIEWS = b
			.comment(
				"With a shader pack active, draw Voxy's far (LOD) terrain inside portal views too. The portal world's",
				"LOD renderer is bound to that world's own shader pipeline, which is what Immersive Portals renders",
				"the view with. Off = portal views under shaders show only the near terrain (LODs still draw once",
				"you are through). Without a shader pack LODs always draw inside portal views.")
			.define("voxyLodsInShaderPortalViews", true);
		DISTANT_HORIZONS_IN_PORTAL_VIEWS = b
			.comment(
				"Draw Distant Horizons' far (LOD) terrain inside doorway views. Distant Horizons normally draws",
				"nothing while a portal world renders, and keeps the short vanilla fog, so an open door ended at",
				"the loaded chunks. With this on, the doorway pass draws the destination's LODs from the door",
				"camera and the vanilla fog is pushed out to the LOD horizon. The stencil renderer stays on.",
				"A shader pack still draws Distant Horizons through its own pipeline; the doorway uses the same",
				"LOD draw as the world render inside that pass.")
			.define("distantHorizonsInPortalViews", true);

		// Default false; its description says changes apply without a restart.
		DEBUG_LOGGING = b
			.comment(
				"Write this mod's diagnostic lines to the log: traces of vehicles crossing portals, lighting and",
				"block-entity probes, portal-render audits. They exist for bug reports and can add several lines a",
				"second while a vehicle is near a portal, so they are off by default. When reporting a problem, turn",
				"this on, reproduce it, and attach the log. Warnings, errors and one line per vehicle crossing are",
				"always logged. Applies without a restart.")
			.define("debugLogging", false);

		// build fixes the spec from whatever the builder holds, so any option must be defined
		// before this line to be part of SPEC.
		SPEC = b.build();
	}

	/**
	 * Holds only static config state and is never instantiated.
	 */
	private MicImmPtlConfig() {
	}

	/** Whether steady-zoom-view is active; defaults to on before the config is loaded. */
	public static boolean steadyZoomView() {
		// get throws until the config has loaded; catching Throwable turns that into the fallback
		// below.
		try {
			return STEADY_ZOOM_VIEW.get();
		} catch (Throwable notLoadedYet) {
			// True matches the declared default, so bobbing is suppressed while zoomed even before
			// loading.
			return true;
		}
	}

	/** Whether the zoom-scaled look speed is active; defaults to on before the config is loaded. */
	public static boolean scaleLookWithZoom() {
		try {
			return SCALE_LOOK_WITH_ZOOM.get();
		} catch (Throwable notLoadedYet) {
			// Matches the default of scaleLookWithZoom, so look slow-down is on from the first
			// frame.
			return true;
		}
	}

	/** The zoom-look strength; defaults to fully proportional before the config is loaded. */
	public static double zoomLookStrength() {
		try {
			return ZOOM_LOOK_STRENGTH.get();
		} catch (Throwable notLoadedYet) {
			// 1.0 matches the declared default, so a 10x zoom turns at a tenth of the speed before
			// the config loads too.
			return 1.0;
		}
	}

	/** Whether crossings fire the dimension-change events; defaults to on before the config is loaded. */
	public static boolean bridgeDimensionChangeEvents() {
		try {
			return BRIDGE_DIMENSION_CHANGE_EVENTS.get();
		} catch (Throwable notLoadedYet) {
			// True matches the declared default, so crossings fire the events even before the
			// config loads.
			return true;
		}
	}

	/** Whether crossings clear vanilla portal state; defaults to on before the config is loaded. */
	public static boolean portalStateHygiene() {
		try {
			return PORTAL_STATE_HYGIENE.get();
		} catch (Throwable notLoadedYet) {
			// Matches the declared default; per its description it only matters while the
			// dimension-change bridge is on.
			return true;
		}
	}

	/** The remote-world ambient tick interval; defaults to 0 (never scan) before the config is loaded. */
	public static int remoteWorldAmbientTickInterval() {
		try {
			// The IntValue is unboxed here, and a loaded value is always within 0 to 20.
			return REMOTE_WORLD_AMBIENT_TICK_INTERVAL.get();
		} catch (Throwable notLoadedYet) {
			// 0 matches the declared default and means the remote-world scan never runs.
			return 0;
		}
	}

	/** Whether Distant Horizons LODs draw in doorway views; defaults to on before the config is loaded. */
	public static boolean distantHorizonsInPortalViews() {
		try {
			return DISTANT_HORIZONS_IN_PORTAL_VIEWS.get();
		} catch (Throwable notLoadedYet) {
			// Matches the declared default, so doorway views draw LODs before the config loads.
			return true;
		}
	}

	/** Whether Voxy LODs draw in shader-pack portal views; defaults to on before the config is loaded. */
	public static boolean voxyLodsInShaderPortalViews() {
		try {
			return VOXY_LODS_IN_SHADER_PORTAL_VIEWS.get();
		} catch (Throwable notLoadedYet) {
			// Matches the declared default of voxyLodsInShaderPortalViews.
			return true;
		}
	}

	/** Whether Atmospherics mist spawns in worlds seen through portals; defaults to off before the config is loaded. */
	public static boolean remoteWorldMistParticles() {
		try {
			return REMOTE_WORLD_MIST_PARTICLES.get();
		} catch (Throwable notLoadedYet) {
			// False matches the declared default, keeping mist out of portal views before the
			// config loads.
			return false;
		}
	}
}
