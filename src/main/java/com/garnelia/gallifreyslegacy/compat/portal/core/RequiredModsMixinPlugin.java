package com.garnelia.gallifreyslegacy.compat.portal.core;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;


import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Base of the portal-patch mixin plugins: the mixins of a patch's config apply only when every
 * mod id the patch was built with is loaded.
 */
public abstract class RequiredModsMixinPlugin implements IMixinConfigPlugin {

    /** Shared logger for the portal-patch plugins. */
    protected static final Logger LOGGER = LogUtils.getLogger();

    private final String patchName;
    private final String[] modIds;
    /** Resolved once in onLoad. */
    private boolean active;

    protected RequiredModsMixinPlugin(String patchName, String... modIds) {
        this.patchName = patchName;
        this.modIds = modIds;
    }

    @Override
    public void onLoad(String mixinPackage) {
        active = allPresent(modIds);
        // Mixins of a patch may target other mods' mixin handlers (@TargetHandler), which needs
        // Mixin Squared running; it is only started when the patch can apply.
        if (active) {
            MixinSquaredBootstrap.init();
        }
        LOGGER.debug("[Make it Compatible] mixins of patch '{}' ({}) -> {}", patchName, mixinPackage,
                active ? "applied" : "skipped");
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return active;
    }

    /**
     * True when every named mod is loaded. At mixin time the mod list does not exist yet, so the
     * loading mod list is searched by mod file id instead. "imm_ptl" stands for Immersive Portals
     * under any of its mod ids.
     */
    protected static boolean allPresent(String... ids) {
        for (String id : ids) {
            boolean present = "imm_ptl".equals(id) ? ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
                    : ImmersivePortalsClipCompat.isModLoaded(id);
            if (!present) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
