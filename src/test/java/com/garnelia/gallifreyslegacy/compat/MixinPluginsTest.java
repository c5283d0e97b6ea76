/*
 * Checks what the mod's mixin-config plugins decide under different sets of loaded mods, plus the
 * compat line written to the log at startup. The Mods helper edits the global LoadingModList for
 * the span of a try block and clears the static caches the plugins fill, so each case starts from
 * a known set of mods. Reflection reaches private statics such as MixinSquared's canceller list,
 * Veil's renderer and the mod's cached flags, and each test puts them back in a finally block or
 * close. Byte-code tests build an ASM method by hand and pass it through the main plugin's
 * preApply.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bawnorton.mixinsquared.canceller.MixinCanceller;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;
import com.garnelia.gallifreyslegacy.compat.portal.aether.AetherPortalRenderMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.betterclouds.BetterCloudsLayersPortalMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.betterclouds.CloudTimeSmoothingMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.betterclouds.QendolinCloudsPortalMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.bettersimpleclouds.BetterSimpleCloudsPortalMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.cirrus.CirrusTransitionMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.createsubmarine.CreateSubmarinePocketFogMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.dh.DistantHorizonsPortalsMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.dimensions.ImmersivePortalsDimensionBridgeMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.immptl.ImmersivePortalsChunkStabilityMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.ironsspellbooks.IronsSpellbooksPortalMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.iris.ImmersivePortalsIrisMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.remoteworld.AtmosphericsRemoteWorldMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.remoteworld.ImmersivePortalsRemoteWorldMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.simpleclouds.ImmersivePortalsCloudsMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.ImmersivePortalsSodiumMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.sodium.ImmersivePortalsSodiumPatch;
import com.garnelia.gallifreyslegacy.compat.portal.twilightforest.TwilightForestPortalMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.undergarden.UndergardenPortalsMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.undergardenportals.UndergardenSeamlessPortalsMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.voidscape.ImmersivePortalsVoidscapeMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.voidscape.VoidscapeSeamlessPortalsMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portal.zoom.ZoomMixinPlugin;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsRenderCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.VeilLightCompat;
import com.garnelia.gallifreyslegacy.host.GameHost;
import com.garnelia.gallifreyslegacy.mixin.compat.veil.MixinVeilRenderSystemGuard;

import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.VeilRenderer;
import foundry.veil.api.client.render.light.data.PointLightData;
import foundry.veil.api.client.render.light.renderer.LightRenderHandle;
import foundry.veil.api.client.render.light.renderer.LightRenderer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The mixin-config plugins' decisions and the startup compat log, by which mods are loaded. */
class MixinPluginsTest {
    /**
     * Immersive Portals can be present under any of these three ids, and each of them counts as
     * the mod being loaded.
     */
    private static final List<String> IP_IDS = List.of("imm_ptl", "immersive_portals_core", "imm_ptl_core");

    /** Exactly these optional mods are loaded until close (Immersive Portals ids others added are hidden meanwhile). */
    private static final class Mods implements AutoCloseable {
        private final List<String> added = new ArrayList<>();
        private final List<String> hidden = new ArrayList<>();

        /**
         * Immersive Portals ids already present are removed first, so a case sees only the ones it
         * names.
         */
        Mods(String... ids) throws Exception {
            LoadingModList mods = LoadingModList.get();
            for (String ip : IP_IDS) if (mods.getModFileById(ip) != null) { hidden.add(ip); mods.removeMod(ip); }
            // Only ids that are missing get added, and they are recorded so close removes exactly
            // those.
            for (String id : ids) if (mods.getModFileById(id) == null) { added.add(id); mods.addMod(id, "1.0", null); }
            // These cached answers would otherwise keep the result from an earlier mod set.
            resetStatic(ImmersivePortalsClipCompat.class, "ipLoaded", null);
            resetStatic(ImmersivePortalsSodiumPatch.class, "sodiumIs08", null);
        }

        @Override
        public void close() throws Exception {
            // Removes what was added and re-adds the hidden ids, with version "1.0", so later
            // tests see the mod list again.
            for (String id : added) LoadingModList.get().removeMod(id);
            for (String id : hidden) LoadingModList.get().addMod(id, "1.0", null);
            // Clears the caches again so the next case does not inherit answers worked out for
            // this mod set.
            resetStatic(ImmersivePortalsClipCompat.class, "ipLoaded", null);
            resetStatic(ImmersivePortalsSodiumPatch.class, "sodiumIs08", null);
        }
    }

    /** The mod caches some answers once per game start; a run with other mods must start without them. */
    private static void resetStatic(Class<?> owner, String name, Object value) throws Exception {
        // setAccessible reaches private fields, and the null target passed to set works because
        // the field is static.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A patch's plugin as Mixin makes it (from its class, at game start), asked about one of its mixins. */
    private static boolean portalPatchApplies(Class<? extends IMixinConfigPlugin> patch, String... mods) throws Exception {
        try (Mods ignored = new Mods(mods)) {
            // The plugin is built and loaded while the Mods block is still open, so whatever it
            // checks at load time sees the requested mods.
            IMixinConfigPlugin plugin = patch.getDeclaredConstructor().newInstance();
            plugin.onLoad(patch.getPackageName() + ".mixin");
            // The target name is a placeholder and the mixin name is placed under the package
            // given to onLoad, so only the plugin's mod checks decide the answer.
            return plugin.shouldApplyMixin("net.minecraft.Target", patch.getPackageName() + ".mixin.SomeMixin");
        }
    }

    /**
     * Uses the Aether plugin as the sample patch for the id test below.
     */
    private static boolean portalPatchApplies(String... mods) throws Exception {
        return portalPatchApplies(AetherPortalRenderMixinPlugin.class, mods);
    }

    @Test
    void portalPatchAppliesOnlyWithAllItsModsAndImmersivePortalsUnderAnyId() throws Exception {
        // No mods, Aether alone and Immersive Portals alone all give false.
        assertFalse(portalPatchApplies());
        assertFalse(portalPatchApplies("aether"));
        assertFalse(portalPatchApplies("imm_ptl"));
        assertTrue(portalPatchApplies("aether", "imm_ptl"));
        assertTrue(portalPatchApplies("aether", "immersive_portals_core"));
        // Aether paired with each of the three Immersive Portals ids gives true, so any one id is
        // enough.
        assertTrue(portalPatchApplies("aether", "imm_ptl_core"));
    }

    @Test
    void everyPortalPatchAppliesWithTheModsItIsBuiltForAndWithoutAnyOneOfThemDoesNot() throws Exception {
        // Maps each plugin to the full set of mods it must see before it applies.
        Map<Class<? extends IMixinConfigPlugin>, List<String>> patches = Map.ofEntries(
                Map.entry(UndergardenPortalsMixinPlugin.class, List.of("undergarden", "imm_ptl")),
                Map.entry(UndergardenSeamlessPortalsMixinPlugin.class, List.of("undergarden", "imm_ptl")),
                Map.entry(TwilightForestPortalMixinPlugin.class, List.of("twilightforest", "imm_ptl")),
                Map.entry(IronsSpellbooksPortalMixinPlugin.class, List.of("irons_spellbooks", "imm_ptl")),
                Map.entry(ImmersivePortalsChunkStabilityMixinPlugin.class, List.of("imm_ptl")),
                Map.entry(CirrusTransitionMixinPlugin.class, List.of("cirrus")),
                Map.entry(BetterSimpleCloudsPortalMixinPlugin.class, List.of("bettersimpleclouds", "imm_ptl")),
                Map.entry(DistantHorizonsPortalsMixinPlugin.class, List.of("distanthorizons", "imm_ptl")),
                Map.entry(ImmersivePortalsCloudsMixinPlugin.class, List.of("simpleclouds", "imm_ptl")),
                Map.entry(CreateSubmarinePocketFogMixinPlugin.class, List.of("create_submarine", "imm_ptl")),
                Map.entry(ImmersivePortalsDimensionBridgeMixinPlugin.class, List.of("imm_ptl")),
                Map.entry(ImmersivePortalsIrisMixinPlugin.class, List.of("imm_ptl", "iris")),
                Map.entry(AtmosphericsRemoteWorldMixinPlugin.class, List.of("imm_ptl", "atmospherics")),
                Map.entry(ImmersivePortalsRemoteWorldMixinPlugin.class, List.of("imm_ptl")),
                Map.entry(ImmersivePortalsSodiumMixinPlugin.class, List.of("imm_ptl", "sodium")),
                Map.entry(ZoomMixinPlugin.class, List.of("cinematiczoom")),
                Map.entry(CloudTimeSmoothingMixinPlugin.class, List.of("betterclouds")),
                Map.entry(QendolinCloudsPortalMixinPlugin.class, List.of("imm_ptl", "betterclouds")),
                Map.entry(BetterCloudsLayersPortalMixinPlugin.class, List.of("imm_ptl", "betterclouds", "micvoxy")),
                Map.entry(ImmersivePortalsVoidscapeMixinPlugin.class, List.of("voidscape", "imm_ptl")),
                Map.entry(VoidscapeSeamlessPortalsMixinPlugin.class, List.of("voidscape", "imm_ptl")));
        for (var patch : patches.entrySet()) {
            List<String> mods = patch.getValue();
            assertTrue(portalPatchApplies(patch.getKey(), mods.toArray(String[]::new)), patch.getKey() + " with " + mods);
            // Each mod is dropped in turn; with three mods, as for the Better Clouds layers
            // plugin, that is three failing checks after the one passing check.
            for (String missing : mods) {
                String[] others = mods.stream().filter(m -> !m.equals(missing)).toArray(String[]::new);
                assertFalse(portalPatchApplies(patch.getKey(), others), patch.getKey() + " without " + missing);
            }
        }
    }

    /** The MixinSquared cancellers registered at game start. */
    @SuppressWarnings("unchecked")
    private static List<MixinCanceller> cancellers() throws Exception {
        // Reads MixinSquared's private static CANCELLERS list, so the test can inspect and clear
        // the registrations directly.
        Field registered = MixinCancellerRegistrar.class.getDeclaredField("CANCELLERS");
        registered.setAccessible(true);
        return (List<MixinCanceller>) registered.get(null);
    }

    private static boolean cancelled(String mixin) throws Exception {
        // A mixin counts as cancelled when any registered canceller rejects it; the target list
        // passed is empty.
        return cancellers().stream().anyMatch(c -> c.shouldCancel(List.of(), mixin));
    }

    @Test
    void theSodium08AndVeilCancellersDropTheirMixinsOnlyBesideImmersivePortals() throws Exception {
        String ipSodium = "qouteall.imm_ptl.core.compat.mixin.sodium.MixinSodiumViewport";
        String veilShake = "foundry.veil.mixin.screenshake.client.ScreenShakeGameRendererMixin";
        // Cleared first, so cancellers registered elsewhere during the run cannot make a match.
        cancellers().clear();
        try (Mods ignored = new Mods("sodium", "veil")) {
            new ImmersivePortalsSodiumMixinPlugin().onLoad("p");
            new GallifreysLegacyMixinPlugin().onLoad("p");
            // Without Immersive Portals, loading both plugins cancels neither mixin.
            assertFalse(cancelled(ipSodium) || cancelled(veilShake));
        }
        try (Mods ignored = new Mods("imm_ptl", "sodium", "veil")) {
            new ImmersivePortalsSodiumMixinPlugin().onLoad("p");
            new GallifreysLegacyMixinPlugin().onLoad("p");
            // With Immersive Portals, both named mixins are cancelled.
            assertTrue(cancelled(ipSodium) && cancelled(veilShake));
            // Another Veil mixin is left alone, so the canceller matches the named mixin only.
            assertFalse(cancelled("foundry.veil.mixin.OtherMixin"));
        } finally {
            // The registrations made here are removed so later tests start from an empty list.
            cancellers().clear();
        }
    }

    private static boolean mainApplies(String mixin) {
        // A fresh plugin is asked each time, and the mixin name is prefixed with the mod's mixin
        // package.
        return new GallifreysLegacyMixinPlugin().shouldApplyMixin("net.minecraft.Target",
                "com.garnelia.gallifreyslegacy.mixin." + mixin);
    }

    @Test
    void mainPluginGatesImmersivePortalsAndModCompatMixins() throws Exception {
        try (Mods ignored = new Mods("refraction", "iris")) {
            // Without Immersive Portals, a mixin named by no rule still applies while Immersive
            // Portals and Refraction mixins are refused.
            assertTrue(mainApplies("MixinItemStackKeyName"), "a mixin no rule names applies");
            assertFalse(mainApplies("immptl.MixinEntityPortalPiston"), "Immersive Portals mixins need the mod");
            assertFalse(mainApplies("compat.refraction.MixinRefractionLevelRenderer"));
        }
        try (Mods ignored = new Mods("imm_ptl_core", "refraction", "iris")) {
            // Adding imm_ptl_core turns on the Immersive Portals and Refraction mixins.
            assertTrue(mainApplies("immptl.MixinEntityPortalPiston"));
            assertTrue(mainApplies("compat.refraction.MixinRefractionLevelRenderer"));
            // The Create mixin stays off because create is not in this mod set.
            assertFalse(mainApplies("compat.create.MixinAbstractContraptionEntity"), "create is not loaded");
            // Iris is loaded, yet Iris mixins the plugin does not name stay off, and the same goes
            // for the Sodium one.
            assertFalse(mainApplies("compat.iris.MixinIrisSomethingElse"), "unnamed Iris mixins stay off");
            assertFalse(mainApplies("compat.sodium.MixinSodiumSomethingElse"));
        }
    }

    /** Veil's setShader as the guard's injection at its head sees it: true when the guard cancels the call. */
    private static boolean veilSetShaderCancelled() throws Exception {
        // Calls the guard's private static handler directly with the callback Mixin would pass in.
        Method guard = MixinVeilRenderSystemGuard.class.getDeclaredMethod(
                "gallifreyslegacy$skipSetShaderUntilRendererReady", CallbackInfoReturnable.class);
        guard.setAccessible(true);
        // The second argument makes the callback cancellable, so isCancelled can report the
        // guard's decision.
        CallbackInfoReturnable<Object> call = new CallbackInfoReturnable<>("setShader", true);
        guard.invoke(null, call);
        return call.isCancelled();
    }

    @Test
    void veilGuardWithVeilAloneCancelsSetShaderOnlyUntilVeilsRendererIsReady() throws Exception {
        try (Mods ignored = new Mods("veil")) {
            // Clears the cached active flag so it is worked out again with only Veil loaded.
            resetStatic(ImmersivePortalsVeilCompat.class, "active", null);
            assertTrue(mainApplies("compat.veil.MixinVeilRenderSystemGuard"));
            assertTrue(veilSetShaderCancelled(), "no renderer yet");
            // Puts a renderer into Veil's private static field to stand for Veil being ready.
            resetStatic(VeilRenderSystem.class, "renderer", new VeilRenderer());
            assertFalse(veilSetShaderCancelled(), "the renderer is ready");
        } finally {
            // Puts the field back to null so later tests see a Veil that is not ready.
            resetStatic(VeilRenderSystem.class, "renderer", null);
            resetStatic(ImmersivePortalsVeilCompat.class, "active", null);
        }
    }

    @Test
    void aVeilLightThatCannotBeAddedGetsAnInertHandleInsteadOfThrowing() {
        PointLightData light = new PointLightData();
        // The light is handed to a newly built renderer, and safeAddLight must return a handle
        // without throwing.
        LightRenderHandle<PointLightData> handle = VeilLightCompat.safeAddLight(new LightRenderer(), light);
        assertFalse(handle.isValid());
        // The handle is not valid but still holds the exact same light object.
        assertSame(light, handle.getLightData());
    }

    @Test
    void mainPluginGuardsVeilNullVertexAttributesBeforeTheMixinApplies() {
        // The internal name of Veil's vertex attribute type, which the built call is made on.
        String attr = "foundry/veil/impl/client/render/vertex/LegacyVertexAttribBindingBuilder$VertexAttribute";
        ClassNode target = new ClassNode();
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "defineVertexBuffer", "()V", null, null);
        LabelNode mismatch = new LabelNode();
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 3));
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, attr, "bufferIndex", "()I", true));
        method.instructions.add(new VarInsnNode(Opcodes.ILOAD, 1));
        method.instructions.add(new JumpInsnNode(Opcodes.IF_ICMPNE, mismatch));
        method.instructions.add(mismatch);
        method.instructions.add(new InsnNode(Opcodes.RETURN));
        target.methods.add(method);

        // preApply gets the Veil class name, the hand-built class and the name of the Veil
        // vertex-attribute mixin.
        new GallifreysLegacyMixinPlugin().preApply("foundry.veil.impl.client.render.vertex.LegacyVertexAttribBindingBuilder",
                target, "com.garnelia.gallifreyslegacy.mixin.compat.veil.MixinVeilLegacyVertexAttribBindingBuilder", null);

        AbstractInsnNode first = method.instructions.getFirst();
        // After preApply the method must still begin by loading local 3.
        assertTrue(first instanceof VarInsnNode load && load.getOpcode() == Opcodes.ALOAD && load.var == 3);
        // The load is now followed by IFNULL to the same mismatch label, so a null attribute skips
        // the bufferIndex call.
        assertTrue(first.getNext() instanceof JumpInsnNode guard && guard.getOpcode() == Opcodes.IFNULL && guard.label == mismatch,
                "a null attribute jumps to the mismatch branch");
        // 6 original nodes plus the added load and IFNULL give 8.
        assertTrue(method.instructions.size() == 8);
    }

    @Test
    void startupLogNamesTheLoadedRenderModsWithImmersivePortals(@TempDir Path world) throws Exception {
        // The original stream is kept so it can be restored even if startup throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Mods ignored = new Mods("immersive_portals_core", "fusion", "refraction", "chiselsandbits")) {
            // The logged flag is reset to false so the compat line is written during this start.
            resetStatic(ImmersivePortalsRenderCompat.class, "logged", false);
            // The log is read from standard error, so it is captured into a UTF-8 buffer with
            // autoflush on.
            System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
            // Starts the game with a temporary world folder while the listed render mods are
            // loaded.
            GameHost.start(world);
        } finally {
            // Standard error is restored before the assertions, so a failure message is not
            // swallowed by the buffer.
            System.setErr(err);
            resetStatic(ImmersivePortalsRenderCompat.class, "logged", false);
        }
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Fusion connected textures are compatible"), log);
        assertTrue(log.contains("Refraction API is compatible"));
        // Flywheel is not in the mod set, so the Chisels & Bits hint is expected.
        assertTrue(log.contains("Chisels & Bits is supported"), "without Flywheel the Chisels & Bits hint is given");
        // Veil is not in the mod set, so its light compat line must not be written.
        assertFalse(log.contains("Veil deferred-light compat"), "Veil is not loaded");
    }
}
