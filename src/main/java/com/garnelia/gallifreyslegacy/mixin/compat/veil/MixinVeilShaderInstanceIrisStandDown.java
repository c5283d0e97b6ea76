/*
 * While an Iris shader pack is shading, Veil's extra uniform map on each vanilla shader instance
 * is kept empty and Veil's dynamic recompile is blocked. The saved uniforms are put back once
 * shading stops. The map is cleared at the end of updateLocations and at the start of apply, so
 * entries added when locations are rebuilt are removed before the shader is applied. The map is
 * reached through a reflective field that is looked up once and shared by all instances, while
 * each instance keeps its own saved copy.
 */
package com.garnelia.gallifreyslegacy.mixin.compat.veil;

import com.garnelia.gallifreyslegacy.compat.iris.ShaderPackCompat;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defers to Iris while a shader pack is active.
 */
@Mixin(value = ShaderInstance.class, priority = 2000)
public abstract class MixinVeilShaderInstanceIrisStandDown {
    /**
     * This is the cached reflective handle to ShaderInstance's veil$uniforms field. It is null
     * both before the lookup and when the field does not exist, and the resolved flag below tells
     * those two cases apart.
     */
    @Unique
    private static volatile Field gallifreyslegacy$veilUniforms;

    /**
     * This flag is set only after the lookup has finished, so once it is true the handle above
     * never changes.
     */
    @Unique
    private static volatile boolean gallifreyslegacy$veilUniformsResolved;

    /**
     * Holds this instance's uniform entries, captured when shading first clears a non-empty map. A
     * null value means there is nothing to restore.
     */
    @Unique
    private Map<Object, Object> gallifreyslegacy$savedVeilUniforms;

    @Inject(method = "updateLocations", at = @At("TAIL"))
    private void gallifreys$dropVeilUniformsAfterIrisPatch(CallbackInfo ci) {
        gallifreyslegacy$dropVeilUniformsIfPackShading();
    }

    @Inject(method = "apply", at = @At("HEAD"))
    private void gallifreys$dropVeilUniformsBeforeApply(CallbackInfo ci) {
        gallifreyslegacy$dropVeilUniformsIfPackShading();
    }

    /**
     * The two hooks target veil$applyCompile with a void return and with a boolean return. Because
     * of require = 0, whichever signature is not present is skipped.
     */
    @Inject(
            method = "veil$applyCompile()V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void gallifreys$skipVeilDynamicCompileWhileIris(CallbackInfo ci) {
        if (ShaderPackCompat.packShading()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "veil$applyCompile()Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void gallifreys$skipVeil4DynamicCompileWhileIris(CallbackInfoReturnable<Boolean> cir) {
        if (ShaderPackCompat.packShading()) {
            // Returning false stands in for the compile's boolean result while shading is active.
            cir.setReturnValue(false);
        }
    }

    @Unique
    private void gallifreyslegacy$dropVeilUniformsIfPackShading() {
        // When the field or its value is unavailable, the method does nothing, and any saved
        // entries stay held.
        Map<?, ?> extras = gallifreyslegacy$veilUniforms();
        if (extras == null) {
            return;
        }

        if (ShaderPackCompat.packShading()) {
            // The entries are saved only once. A later pass finds the map already empty and must
            // not replace the snapshot. Example: the map holds 3 entries, so the first pass saves
            // 3 and clears the map, and the second pass sees an empty map and keeps the saved 3.
            if (gallifreyslegacy$savedVeilUniforms == null && !extras.isEmpty()) {
                gallifreyslegacy$savedVeilUniforms = new LinkedHashMap<>();
                gallifreyslegacy$savedVeilUniforms.putAll(extras);
            }
            if (!extras.isEmpty()) {
                extras.clear();
            }
            return;
        }

        // Once shading is off, the map is replaced by the saved entries and the snapshot is
        // dropped, so the restore happens only once. Any entries added during shading are removed.
        if (gallifreyslegacy$savedVeilUniforms != null) {
            extras.clear();
            ((Map<Object, Object>) extras).putAll(gallifreyslegacy$savedVeilUniforms);
            gallifreyslegacy$savedVeilUniforms = null;
        }
    }

    @Unique
    private Map<?, ?> gallifreyslegacy$veilUniforms() {
        Field field = gallifreyslegacy$veilUniformsField();
        if (field == null) {
            return null;
        }
        try {
            Object value = field.get(this);
            // A field value that is null or not a Map is treated the same as having no map.
            return value instanceof Map<?, ?> map ? map : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    @Unique
    private static Field gallifreyslegacy$veilUniformsField() {
        // This is double-checked locking. The unsynchronized read answers quickly after the first
        // lookup, and the locked recheck keeps two threads from both doing the lookup.
        if (gallifreyslegacy$veilUniformsResolved) {
            return gallifreyslegacy$veilUniforms;
        }
        synchronized (MixinVeilShaderInstanceIrisStandDown.class) {
            if (gallifreyslegacy$veilUniformsResolved) {
                return gallifreyslegacy$veilUniforms;
            }
            try {
                Field field = ShaderInstance.class.getDeclaredField("veil$uniforms");
                field.setAccessible(true);
                // The field is written before the resolved flag. Because both are volatile, a
                // thread that sees the flag as true also sees this value.
                gallifreyslegacy$veilUniforms = field;
            } catch (NoSuchFieldException ignored) {
                // A missing field is cached as null, so the lookup is never retried and every
                // later call returns null.
                gallifreyslegacy$veilUniforms = null;
            }
            gallifreyslegacy$veilUniformsResolved = true;
            return gallifreyslegacy$veilUniforms;
        }
    }
}
