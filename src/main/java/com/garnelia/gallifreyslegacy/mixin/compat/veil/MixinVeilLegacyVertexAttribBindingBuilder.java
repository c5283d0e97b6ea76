package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares a mixin on Veil's legacy vertex attribute binding builder that adds no injections or
 * members.
 */
@Mixin(
        targets = "foundry.veil.impl.client.render.vertex.LegacyVertexAttribBindingBuilder",
        remap = false
)
public abstract class MixinVeilLegacyVertexAttribBindingBuilder {
}
