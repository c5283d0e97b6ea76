package com.garnelia.gallifreyslegacy.client.renderer;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;

/** Shared recognition of moving door panel bones. */
public final class TardisDoorBones {
    private TardisDoorBones() {}

    /** True when this bone (or any ancestor) is a door bone. */
    public static boolean isDoorPanelBone(final GeoBone bone) {
        return doorPanelBoneSide(bone) != null;
    }

    /** Uses the door texture on door geometry only, the shell texture everywhere else. */
    public static ResourceLocation atlasForBone(final GeoBone bone, final ResourceLocation shellTex,
                                                @Nullable final ResourceLocation doorsTex) {
        // A null doors texture, or one equal to the shell texture, falls back to the shell
        // texture.
        if (isDoorPanelBone(bone) && doorsTex != null && !doorsTex.equals(shellTex)) {
            return doorsTex;
        }
        return shellTex;
    }

    /** @return true for {@code door_left}, false for {@code door_right}, null if not inside a door rig. */
    @Nullable
    public static Boolean doorPanelBoneSide(final GeoBone bone) {
        // Walks from the bone up through its parents. The nearest door bone decides the side, so
        // door_right nested under door_left reports right.
        GeoBone b = bone;
        while (b != null) {
            final String n = b.getName();
            if ("door_left".equals(n)) {
                return true;
            }
            if ("door_right".equals(n)) {
                return false;
            }
            b = b.getParent();
        }
        return null;
    }
}
