/*
 * Passes each ticking portal to ClientTardisPortals.note. The call is skipped once a non-null tag
 * has been seen and the portal still holds that same object.
 */
package com.garnelia.gallifreyslegacy.mixin.immptl;

import com.garnelia.gallifreyslegacy.client.ClientTardisPortals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = Portal.class, remap = false)
public class MixinClientTardisPortalIndex {
    /**
     * The tag last passed to note. It is compared by reference, so a new string with equal text
     * still counts as a change.
     */
    @Unique
    private String gallifreyslegacy$seenTag;

    @Unique
    private boolean gallifreyslegacy$latched;

    @Inject(method = "tick", at = @At("HEAD"))
    private void gallifreyslegacy$indexTardisPortal(CallbackInfo ci) {
        Portal self = (Portal) (Object) this;
        String tag = self.portalTag;
        // Fast path: already indexed with a non-null tag and the tag instance is unchanged.
        if (gallifreyslegacy$latched && tag == gallifreyslegacy$seenTag) {
            return;
        }
        // A null tag never latches, so a portal without a tag is noted on every tick until it gets
        // one.
        gallifreyslegacy$latched = tag != null;
        gallifreyslegacy$seenTag = tag;
        ClientTardisPortals.note(self);
    }
}
