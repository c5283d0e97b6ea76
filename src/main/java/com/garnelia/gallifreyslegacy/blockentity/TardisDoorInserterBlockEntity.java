/*
 * Block entity that keeps three looping GeckoLib animations running together: an idle loop and a
 * closed pose for each door. GeckoLib calls registerControllers to attach one controller per loop,
 * and it keeps animation state in the cache returned by getAnimatableInstanceCache.
 */
package com.garnelia.gallifreyslegacy.blockentity;

import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity for the TARDIS Door Inserter.
 * <p>
 * Drives the GeckoLib idle animation and holds both doors in their closed pose.
 */
public class TardisDoorInserterBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * Each animation is built with thenLoop, so once a controller selects it, it repeats with no
     * further trigger.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tardis.idle");
    private static final RawAnimation LEFT_CLOSED = RawAnimation.begin().thenLoop("animation.tardis.door_left_closed");
    private static final RawAnimation RIGHT_CLOSED = RawAnimation.begin().thenLoop("animation.tardis.door_right_closed");

    /**
     * The cache is created for this instance, so each placed block keeps its own animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TardisDoorInserterBlockEntity(BlockPos pos, BlockState state) {
        // The type is read from the registry holder, so it must be registered before any instance
        // is built.
        super(ModBlockEntities.TARDIS_DOOR_INSERTER.get(), pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches with no blending. The handler reselects the same loop
        // on every call and returns CONTINUE, so this controller never stops.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> {
            state.setAndContinue(IDLE);
            return PlayState.CONTINUE;
        }));
        // Each controller has its own name, so the two door poses play alongside the idle loop
        // rather than replacing it.
        controllers.add(new AnimationController<>(this, "door_left", 0, state -> {
            state.setAndContinue(LEFT_CLOSED);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController<>(this, "door_right", 0, state -> {
            state.setAndContinue(RIGHT_CLOSED);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
