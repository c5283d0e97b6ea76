package com.garnelia.gallifreyslegacy.access;

import com.garnelia.gallifreyslegacy.item.TardisKeyItem;
import com.garnelia.gallifreyslegacy.item.TardisKeyringItem;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * Visual + oxidation state for a TARDIS key. Stored as a single data component;
 * the texture, translation key and tooltip color are all derived from it.
 *
 * <p>{@code WAXED} is orthogonal to the copper material (a copper key "has wax"
 * rather than a metal called waxed copper): a waxed key is {@code copper}+{@code waxed}
 * and can only be scraped.
 */
public record KeyMaterial(KeyMetal metal, CopperStage stage, boolean waxed, int ticks) {

	/** Minecraft's in-game day length, in ticks. */
	public static final int DAY_TICKS = 24_000;
	private static final int DEFAULT_RANDOM_TICK_SPEED = 3;
	/**
	 * In-memory corrosion progress, keyed by stack identity because ItemStack does not override
	 * equals. It is not saved. The component's ticks value seeds it, and advancing a stage writes
	 * ticks back as 0.
	 */
	private static final Map<ItemStack, Integer> PROGRESS = new WeakHashMap<>();

	/**
	 * Only "metal" is required; stage, wax and ticks fall back to the unaffected, unwaxed, zero
	 * state.
	 */
	public static final Codec<KeyMaterial> CODEC = RecordCodecBuilder.create(instance -> instance
		.group(
			KeyMetal.CODEC.fieldOf("metal").forGetter(KeyMaterial::metal),
			CopperStage.CODEC.optionalFieldOf("stage", CopperStage.UNAFFECTED).forGetter(KeyMaterial::stage),
			Codec.BOOL.optionalFieldOf("waxed", false).forGetter(KeyMaterial::waxed),
			Codec.INT.optionalFieldOf("ticks", 0).forGetter(KeyMaterial::ticks))
		.apply(instance, KeyMaterial::new));

	public static final StreamCodec<ByteBuf, KeyMaterial> STREAM_CODEC = StreamCodec.composite(
		KeyMetal.STREAM, KeyMaterial::metal,
		CopperStage.STREAM, KeyMaterial::stage,
		ByteBufCodecs.BOOL, KeyMaterial::waxed,
		ByteBufCodecs.VAR_INT, KeyMaterial::ticks,
		KeyMaterial::new);

	/** Copper fields are only meaningful for copper; normalise others so equality is stable. */
	public KeyMaterial {
		// Negative ticks are clamped first, so copper keys never carry negative progress either.
		if (ticks < 0) {
			ticks = 0;
		}
		if (metal != KeyMetal.COPPER) {
			stage = CopperStage.UNAFFECTED;
			waxed = false;
			ticks = 0;
		}
	}

	public static KeyMaterial gold() {
		return new KeyMaterial(KeyMetal.GOLD, CopperStage.UNAFFECTED, false, 0);
	}

	/** Reads the material off a key stack, defaulting to gold for unmigrated/blank keys. */
	public static KeyMaterial of(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return gold();
		}
		KeyMaterial material = stack.get(ModDataComponents.KEY_MATERIAL.get());
		return material != null ? material : gold();
	}

	/** A fresh, blank key of the given metal (no credential). */
	public static ItemStack blank(KeyMetal metal) {
		return stack(metal, CopperStage.UNAFFECTED, false);
	}

	/** A fresh, blank key with the given copper state. */
	public static ItemStack stack(KeyMetal metal, CopperStage stage, boolean waxed) {
		ItemStack stack = new ItemStack(ModItems.TARDIS_KEY.get());
		apply(stack, new KeyMaterial(metal, stage, waxed, 0));
		return stack;
	}

	/** Sets the material component and keeps the netherite fire-resistance in sync. */
	public static void apply(ItemStack stack, KeyMaterial material) {
		stack.set(ModDataComponents.KEY_MATERIAL.get(), material);
		// Any non-netherite material strips fire resistance, so changing a netherite key's metal
		// also clears it.
		if (material.metal() == KeyMetal.NETHERITE) {
			stack.set(DataComponents.FIRE_RESISTANT, Unit.INSTANCE);
		} else {
			stack.remove(DataComponents.FIRE_RESISTANT);
		}
	}

	/** Copies a source key's material onto a target stack. */
	public static void copyOnto(ItemStack from, ItemStack to) {
		apply(to, of(from));
	}

	/**
	 * Resource-safe slug for lang keys and asset ids: the metal name, with the copper
	 * stage and a {@code waxed_} prefix for waxed keys (e.g. {@code waxed_copper_exposed}).
	 */
	public String suffix() {
		if (metal != KeyMetal.COPPER) {
			return metal.getSerializedName();
		}
		// For example, an unaffected waxed key gives "waxed_copper", and an unaffected unwaxed key
		// gives "copper".
		String body = stage == CopperStage.UNAFFECTED ? "copper" : "copper_" + stage.getSerializedName();
		return waxed ? "waxed_" + body : body;
	}

	/** Lang key for the key's item name (e.g. {@code gallifreys_legacy.item.key.waxed_copper_exposed}). */
	public String nameKey() {
		return "gallifreys_legacy.item.key." + suffix();
	}

	/** Lang key for the metal tooltip line (e.g. {@code gallifreys_legacy.tooltip.key.metal.waxed_copper_exposed}). */
	public String tooltipKey() {
		return "gallifreys_legacy.tooltip.key.metal." + suffix();
	}

	/** Text color for the item name and metal tooltip. */
	public Style metalStyle() {
		if (metal == KeyMetal.COPPER) {
			// This switch has no default, so adding a CopperStage constant fails to compile until
			// it gets a color here.
			int rgb = switch (stage) {
				case UNAFFECTED -> 0xE8833A;
				case EXPOSED -> 0xD4A574;
				case WEATHERED -> 0x55AA55;
				case OXIDIZED -> 0x3A9A8A;
			};
			return Style.EMPTY.withColor(TextColor.fromRgb(rgb));
		}
		return Style.EMPTY.withColor(color());
	}

	public ChatFormatting color() {
		return switch (metal) {
			// Unaffected and exposed copper both map to GOLD here, unlike metalStyle, which gives
			// them distinct RGB colors.
			case COPPER -> switch (stage) {
				case WEATHERED -> ChatFormatting.GREEN;
				case OXIDIZED -> ChatFormatting.DARK_AQUA;
				default -> ChatFormatting.GOLD;
			};
			case IRON -> ChatFormatting.WHITE;
			case GOLD -> ChatFormatting.YELLOW;
			case NETHERITE -> ChatFormatting.DARK_GRAY;
		};
	}

	/** Client texture path for the metal and, for copper, its corrosion stage. */
	public String texturePath() {
		if (metal != KeyMetal.COPPER) {
			return "textures/item/key/" + metal.getSerializedName() + ".png";
		}
		if (stage == CopperStage.UNAFFECTED) {
			return "textures/item/key/copper.png";
		}
		return "textures/item/key/copper_" + stage.getSerializedName() + ".png";
	}

	/** Whether wax can be applied: only to copper keys that are not already waxed. */
	public boolean canWax() {
		return metal == KeyMetal.COPPER && !waxed;
	}

	/** Whether this key has anything a scrape would remove: wax, or a corroded stage. */
	public boolean canScrape() {
		return metal == KeyMetal.COPPER && (waxed || stage != CopperStage.UNAFFECTED);
	}

	public KeyMaterial withWax() {
		return new KeyMaterial(metal, stage, true, ticks);
	}

	/** Scrape one layer: wax is removed first, then the corrosion steps one stage back. */
	public KeyMaterial scraped() {
		// Removing wax keeps the accumulated ticks. Stepping a stage back resets them to 0.
		if (waxed) {
			return new KeyMaterial(metal, stage, false, ticks);
		}
		return new KeyMaterial(metal, stage.previous(), false, 0);
	}

	/** Natural copper growth: advance to the next corrosion stage. */
	public KeyMaterial advanced() {
		// Advancing also clears wax and resets ticks. tick only calls this on unwaxed keys.
		return new KeyMaterial(metal, stage.next(), false, 0);
	}

	public KeyMaterial withTicks(int nextTicks) {
		return new KeyMaterial(metal, stage, waxed, nextTicks);
	}

	/**
	 * Accumulates the random tick speed on an unwaxed copper key and advances one
	 * corrosion stage per three days' worth of progress. Returns whether the stage changed.
	 */
	public static boolean tick(ItemStack stack, Level level) {
		// Keyrings are not keys; tickContained handles their contents.
		if (stack.isEmpty() || !(stack.getItem() instanceof TardisKeyItem)) {
			return false;
		}
		// Runs for every key before the copper check, so netherite keys regain fire resistance
		// even though they never corrode.
		ensureFireResistant(stack);
		KeyMaterial material = of(stack);
		// Dropping stored progress means a key that is later unwaxed resumes from its component's
		// ticks.
		if (material.metal() != KeyMetal.COPPER || material.waxed() || material.stage() == CopperStage.OXIDIZED) {
			PROGRESS.remove(stack);
			return false;
		}

		// Each call adds the randomTickSpeed game rule value. Zero or negative pauses corrosion
		// without discarding stored progress.
		int speed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
		if (speed <= 0) {
			return false;
		}

		// step is 72,000, so at a tick speed of 3 one stage takes 24,000 calls. Long arithmetic
		// keeps a large tick speed from overflowing.
		long progress = (long) PROGRESS.getOrDefault(stack, material.ticks()) + speed;
		long step = (long) DAY_TICKS * 3L;
		boolean changed = false;
		// A very large tick speed can advance several stages in one call. The loop stops at
		// OXIDIZED.
		while (progress >= step && material.stage() != CopperStage.OXIDIZED) {
			material = material.advanced();
			progress -= step;
			changed = true;
		}
		if (changed) {
			apply(stack, material);
		}
		if (material.stage() == CopperStage.OXIDIZED) {
			PROGRESS.remove(stack);
		} else {
			// Progress is below step here. min only bounds the int cast.
			PROGRESS.put(stack, (int) Math.min(progress, step));
		}
		return changed;
	}

	/**
	 * Carries in-memory progress over when a key is replaced by another stack instance. Null,
	 * same-instance, or untracked sources change nothing.
	 */
	public static void copyProgress(ItemStack from, ItemStack to) {
		if (from == null || to == null || from == to) {
			return;
		}
		Integer progress = PROGRESS.get(from);
		if (progress != null) {
			PROGRESS.put(to, progress);
		}
	}

	public static boolean tickHolding(ItemStack stack, Level level) {
		return stack.getItem() instanceof TardisKeyringItem ? tickContained(stack, level) : tick(stack, level);
	}

	/**
	 * The ring component is rewritten only when some key advanced a stage. The selected index is
	 * kept.
	 */
	public static boolean tickContained(ItemStack ring, Level level) {
		KeyringContents contents = TardisKeyringItem.contentsOf(ring);
		boolean changed = false;
		for (ItemStack key : contents.keys()) {
			if (tick(key, level)) {
				changed = true;
			}
		}
		if (changed) {
			ring.set(ModDataComponents.KEYRING.get(), new KeyringContents(contents.keys(), contents.selectedIndex()));
			return true;
		}
		return false;
	}

	/** Restores fire resistance on netherite keys that are missing it. */
	private static void ensureFireResistant(ItemStack stack) {
		KeyMaterial material = stack.get(ModDataComponents.KEY_MATERIAL.get());
		if (material != null && material.metal() == KeyMetal.NETHERITE && !stack.has(DataComponents.FIRE_RESISTANT)) {
			stack.set(DataComponents.FIRE_RESISTANT, Unit.INSTANCE);
		}
	}
}
