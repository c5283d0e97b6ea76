/*
 * Makes Iron's Spells 'n Spellbooks compute fog colour from the level being drawn in the current
 * pass instead of from the local player's level, so a portal that shows another dimension gets
 * that dimension's fog.
 */
package com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks.mixin;

import com.garnelia.gallifreyslegacy.compat.portal.core.render.PassLevel;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "io.redspace.ironsspellbooks.api.util.FogManager", remap = false)
public abstract class FogManagerPassLevelMixin {

    @ModifyExpressionValue(method = "fog(Lnet/neoforged/neoforge/client/event/ViewportEvent$ComputeFogColor;)V",
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
                    target = "Lnet/minecraft/client/player/LocalPlayer;level:Lnet/minecraft/world/level/Level;"))
    private static Level mic$fogFollowsThePassNotThePlayer(Level playersLevel) {
        ClientLevel pass = PassLevel.current();
        // PassLevel.current() is null outside a tracked pass, and the player's own level is then
        // used unchanged.
        return pass != null ? pass : playersLevel;
    }
}
