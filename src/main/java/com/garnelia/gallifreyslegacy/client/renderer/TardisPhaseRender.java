package com.garnelia.gallifreyslegacy.client.renderer;

import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.util.Color;

/**
 * Phase FX render state plus the basic-mode inside colour carrier.
 * <p>
 * Cue selection, booth fades, and client-side latch state live in {@link TardisPhaseFx}.
 */
public final class TardisPhaseRender {

	/** Which gameplay-fade pass is active (vertex strip depth only). */
	public enum Layer {
		NONE,
		/** Shell chassis + missing-lamp flat. */
		SHELL,
		/** Door-centric casing ring during gameplay fade. */
		DOORS,
		GLOW
	}

	/**
	 * One session per render thread, so fade state set on one thread never reaches another. Each
	 * begin() must be paired with end(), or later passes on this thread keep the stale alphas.
	 */
	private static final ThreadLocal<@Nullable Session> SESSION = new ThreadLocal<>();

	private TardisPhaseRender() {
	}

	public record Session(@Nullable UUID tardisId, float bodyAlpha, float lampAlpha, Layer layer) {

		public Session withLayer(Layer next) {
			return new Session(tardisId, bodyAlpha, lampAlpha, next);
		}

		/** Baked-model vertex tint — body / shell / regular lamps. */
		public Color bodyColour() {
			float a = Mth.clamp(bodyAlpha, 0f, 1f);
			// Near-opaque alphas snap to plain WHITE, so fully visible passes tint exactly as with
			// no fade.
			if (a >= 0.999f) {
				return Color.WHITE;
			}
			return Color.ofRGBA(1f, 1f, 1f, a);
		}

		/** Baked-model vertex tint ARGB for body passes. */
		public int bodyArgb() {
			return bodyColour().argbInt();
		}

		/**
		 * Police-box lamp glow / glow-layer alpha. Never dark RGB — keeps {@code box_on} visibly
		 * lit until the shell fades to nothing else.
		 */
		public int lampGlowArgb() {
			float la = Mth.clamp(lampAlpha, 0f, 1f);
			if (la >= 0.999f) {
				return Color.WHITE.argbInt();
			}
			return Color.ofRGBA(1f, 1f, 1f, la).argbInt();
		}

		/** @deprecated Use {@link #lampGlowArgb()}. */
		@Deprecated
		public int lampArgb() {
			// Alpha is always 0xFF and body alpha darkens the grey instead, e.g. 0.5 →
			// round(127.5) = 128 → 0xFF808080.
			float n = Mth.clamp(bodyAlpha, 0f, 1f);
			int c = Math.max(0, Math.min(255, Math.round(n * 255f)));
			return 0xFF000000 | (c << 16) | (c << 8) | c;
		}

		@Nullable
		public UUID tardisId() {
			return tardisId;
		}
	}

	public static void begin(@Nullable UUID tardisId, float bodyAlpha, float lampAlpha) {
		// Starts in SHELL and replaces any session already open on this thread; sessions do not
		// nest.
		SESSION.set(new Session(tardisId, bodyAlpha, lampAlpha, Layer.SHELL));
	}

	public static void end() {
		SESSION.remove();
	}

	public static boolean active() {
		return SESSION.get() != null;
	}

	@Nullable
	public static Session current() {
		return SESSION.get();
	}

	public static Layer layer() {
		Session s = SESSION.get();
		return s == null ? Layer.NONE : s.layer();
	}

	/**
	 * No-op when no session is open on this thread.
	 */
	public static void setLayer(Layer layer) {
		Session s = SESSION.get();
		if (s != null) {
			SESSION.set(s.withLayer(layer));
		}
	}

	public static float bodyAlpha() {
		Session s = SESSION.get();
		// With no session, passes render at full opacity.
		return s == null ? 1f : s.bodyAlpha();
	}

	public static void flushBody(MultiBufferSource bufferSource) {
		TardisEmissiveRender.flushBodyBeforeGlow(bufferSource);
	}

	/** Whether the shell is mid-fade and should render as one unified pass. */
	public static boolean shouldUnify(TardisExteriorBlockEntity be, float bodyAlpha) {
		// Phase 0 is treated as not phasing.
		boolean phaseActive = be.phase() != 0;
		return TardisPhaseFx.isFading(be.tardisId(), phaseActive, bodyAlpha);
	}

	/** Fallback when no exterior BE is in hand. */
	public static boolean shouldUnify(@Nullable UUID tardisId, boolean phaseActive, float bodyAlpha) {
		return TardisPhaseFx.isFading(tardisId, phaseActive, bodyAlpha);
	}
}
