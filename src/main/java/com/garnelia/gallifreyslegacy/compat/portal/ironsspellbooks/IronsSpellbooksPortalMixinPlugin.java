/*
 * Hands the inherited RequiredModsMixinPlugin a readable label and the mod ids irons_spellbooks
 * and imm_ptl for this mixin group.
 */
package com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks;

import com.garnelia.gallifreyslegacy.compat.portal.core.RequiredModsMixinPlugin;

public final class IronsSpellbooksPortalMixinPlugin extends RequiredModsMixinPlugin {

    public IronsSpellbooksPortalMixinPlugin() {
        super("Immersive Portals x Iron's Spells 'n Spellbooks",
                "irons_spellbooks", "imm_ptl");
    }
}
