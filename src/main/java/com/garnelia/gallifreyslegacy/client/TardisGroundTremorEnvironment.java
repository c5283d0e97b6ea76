/*
 * Estimates how strongly a TARDIS ground tremor reaches the local player. sample finds the first
 * solid block beneath the player's feet, then multiplies six factors: ground contact, how well
 * that block carries vibration, horizontal and vertical distance to the TARDIS anchor, fluid
 * immersion, posture, and whether the sky is visible. The product is clamped to 0.10–2.25. The
 * returned record keeps the overall gain plus three of the factors, and NEUTRAL sets all four to
 * 1.
 */
package com.garnelia.gallifreyslegacy.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Ground tremor gain from ground contact, terrain transmission, distance to the TARDIS,
 * fluids, player posture and enclosure.
 */
public final class TardisGroundTremorEnvironment {

    private TardisGroundTremorEnvironment() {
    }

    public record Sample(
            float gain,
            float groundContact,
            float blockTransmission,
            float groundLink
    ) {
        public static final Sample NEUTRAL = new Sample(1f, 1f, 1f, 1f);
    }

    public static Sample sample(LocalPlayer player, Level level, Vec3 tardisAnchor) {
        BlockPos feet = player.blockPosition();
        GroundProbe ground = probeGround(level, feet);

        float groundContact = groundContactGain(player, level, feet, ground);
        float blockTransmission = blockTransmissionGain(ground.state());
        float groundLink = groundLinkGain(player.position(), tardisAnchor, ground.distBlocks());
        float fluid = fluidGain(player, level, feet);
        float posture = postureGain(player);
        float enclosure = enclosureGain(level, feet);

        float gain = groundContact * blockTransmission * groundLink * fluid * posture * enclosure;
        // For example, standing on stone beside the anchor at the same height and under a roof
        // gives 1 × 1.38 × (1.42 × 1.14) × 1 × 1 × 1.22 ≈ 2.73, which is clamped to 2.25.
        gain = Mth.clamp(gain, 0.10f, 2.25f);

        return new Sample(gain, groundContact, blockTransmission, groundLink);
    }

    /**
     * distBlocks counts empty blocks between the feet and the ground: 0 means the block directly
     * under the feet, and 11 means none was found.
     */
    private record GroundProbe(BlockState state, int distBlocks) {
    }

    private static GroundProbe probeGround(Level level, BlockPos feet) {
        // Scans the 11 blocks below the feet and stops at the first non-air block that has a
        // collision shape, so blocks without collision are passed over.
        for (int dy = 0; dy <= 10; dy++) {
            BlockPos check = feet.below(dy + 1);
            BlockState state = level.getBlockState(check);
            if (!state.isAir() && !state.getCollisionShape(level, check).isEmpty()) {
                return new GroundProbe(state, dy);
            }
        }
        // As a fallback, uses the state at the feet with distance 11. groundContactGain treats
        // this as far above ground, and if the state is air, blockTransmissionGain rates it at
        // 0.20.
        return new GroundProbe(level.getBlockState(feet), 11);
    }

    private static float groundContactGain(LocalPlayer player, Level level, BlockPos feet, GroundProbe ground) {
        // Checks run in order, so riding wins over flying and flying wins over ground distance.
        if (player.isPassenger()) {
            return 0.55f;
        }
        if (player.getAbilities().flying && !player.onGround()) {
            return 0.14f;
        }
        if (player.onGround() && ground.distBlocks() <= 1) {
            return 1f;
        }
        if (player.onGround()) {
            return 0.88f;
        }

        // When airborne, distance is in whole blocks: 0–1 give 0.82, 2 gives about 0.71, 3 gives
        // 0.48, 5 gives 0.35, and 8 or more (including the not-found 11) gives 0.14.
        float dist = ground.distBlocks();
        if (dist <= 1.5f) {
            return 0.82f;
        }
        if (dist <= 3.0f) {
            return Mth.lerp((dist - 1.5f) / 1.5f, 0.82f, 0.48f);
        }
        if (dist <= 7.0f) {
            return Mth.lerp((dist - 3.0f) / 4.0f, 0.48f, 0.22f);
        }
        return 0.14f;
    }

    private static float blockTransmissionGain(BlockState state) {
        if (state.isAir()) {
            return 0.20f;
        }
        // Tags are tested before sound types, so a tagged block uses its tag value even if its
        // sound type would give another.
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)) {
            return 0.42f;
        }
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.SNOW)) {
            return 0.52f;
        }
        if (state.is(BlockTags.SAND) || state.is(BlockTags.ICE)) {
            return 0.68f;
        }
        if (state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)) {
            return 0.86f;
        }
        if (state.is(BlockTags.STONE_ORE_REPLACEABLES) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
            return 1.38f;
        }

        // Untagged blocks are classed by their sound type.
        var sound = state.getSoundType();
        if (sound == SoundType.METAL || sound == SoundType.COPPER || sound == SoundType.CHAIN
                || sound == SoundType.ANVIL || sound == SoundType.LANTERN) {
            return 1.48f;
        }
        if (sound == SoundType.STONE || sound == SoundType.DEEPSLATE || sound == SoundType.BASALT
                || sound == SoundType.CALCITE || sound == SoundType.TUFF
                || sound == SoundType.DRIPSTONE_BLOCK || sound == SoundType.POINTED_DRIPSTONE
                || sound == SoundType.AMETHYST || sound == SoundType.AMETHYST_CLUSTER) {
            return 1.38f;
        }
        if (sound == SoundType.GRAVEL || sound == SoundType.SAND
                || sound == SoundType.SOUL_SAND || sound == SoundType.SOUL_SOIL) {
            return 0.68f;
        }
        if (sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW) {
            return 0.55f;
        }
        if (sound == SoundType.WOOL || sound == SoundType.MOSS || sound == SoundType.MOSS_CARPET
                || sound == SoundType.CORAL_BLOCK || sound == SoundType.NYLIUM) {
            return 0.46f;
        }
        if (sound == SoundType.WOOD || sound == SoundType.NETHER_WOOD || sound == SoundType.BAMBOO_WOOD) {
            return 0.86f;
        }
        if (sound == SoundType.GLASS) {
            return 0.58f;
        }
        if (sound == SoundType.GRASS || sound == SoundType.ROOTED_DIRT
                || sound == SoundType.MUD || sound == SoundType.MUDDY_MANGROVE_ROOTS) {
            return 0.96f;
        }

        // As a last resort, uses destroy speed. Negative values, meaning unbreakable blocks, count
        // as a neutral 1.0, and harder blocks carry more.
        float hardness = state.getDestroySpeed(null, BlockPos.ZERO);
        if (hardness < 0f) {
            return 1.0f;
        }
        if (hardness >= 2.0f) {
            return 1.32f;
        }
        if (hardness >= 1.0f) {
            return 1.0f;
        }
        if (hardness >= 0.5f) {
            return 0.82f;
        }
        return 0.55f;
    }

    private static float groundLinkGain(Vec3 playerPos, Vec3 tardisAnchor, int groundDistBlocks) {
        double dx = playerPos.x - tardisAnchor.x;
        double dz = playerPos.z - tardisAnchor.z;
        // Only horizontal distance picks the band; height is applied separately below.
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        float link;
        // Piecewise falloff gives 1.42 within 2 blocks, 1.18 at 6, 0.92 at 14 and 0.72 from 28
        // onward. For example, 4 blocks gives 1.30.
        if (horizontal <= 2.0) {
            link = 1.42f;
        } else if (horizontal <= 6.0) {
            link = Mth.lerp((float) ((horizontal - 2.0) / 4.0), 1.42f, 1.18f);
        } else if (horizontal <= 14.0) {
            link = Mth.lerp((float) ((horizontal - 6.0) / 8.0), 1.18f, 0.92f);
        } else {
            link = Mth.lerp((float) Mth.clamp((horizontal - 14.0) / 14.0, 0.0, 1.0), 0.92f, 0.72f);
        }

        double dy = playerPos.y - tardisAnchor.y;
        // Within 2 blocks of the anchor's height the gain rises 14%; 3–10 above cuts it 14%; 2–12
        // below with ground within 4 blocks raises it 12%. Other heights, such as between 2 and 3
        // above, leave it unchanged.
        if (Math.abs(dy) <= 2.0) {
            link *= 1.14f;
        } else if (dy >= 3.0 && dy <= 10.0) {
            link *= 0.86f;
        } else if (dy <= -2.0 && dy >= -12.0 && groundDistBlocks <= 4) {
            link *= 1.12f;
        }

        return link;
    }

    private static float fluidGain(LocalPlayer player, Level level, BlockPos feet) {
        // Underwater is tested first, so full submersion gives 0.18 rather than the 0.30 for
        // partial immersion.
        if (player.isUnderWater()) {
            return 0.18f;
        }
        if (player.isInWater()) {
            return 0.30f;
        }
        // Lava at the feet or in the block under them damps the gain to 0.24.
        if (level.getFluidState(feet).getType() == Fluids.LAVA
                || level.getFluidState(feet.below()).getType() == Fluids.LAVA) {
            return 0.24f;
        }
        return 1f;
    }

    private static float postureGain(LocalPlayer player) {
        // Crouching is tested before sprinting, so it takes precedence.
        if (player.isCrouching()) {
            return 0.88f;
        }
        if (player.isSprinting()) {
            return 1.06f;
        }
        return 1f;
    }

    private static float enclosureGain(Level level, BlockPos feet) {
        // No sky above the feet counts as enclosed and raises the gain by 22%.
        if (!level.canSeeSky(feet)) {
            return 1.22f;
        }
        return 1f;
    }
}
