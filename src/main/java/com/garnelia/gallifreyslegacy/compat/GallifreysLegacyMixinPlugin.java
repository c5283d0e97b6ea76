/*
 * Decides at mixin-config load which compatibility mixins apply, based on which mods are loaded
 * and whether target classes or methods exist on the classpath. onLoad runs first and registers a
 * canceller that suppresses Veil's screen-shake mixin, but only when Veil and Immersive Portals
 * are both loaded. shouldApplyMixin then filters each mixin by its class name, using mod checks
 * and MixinClassProbe, which reads class files without loading them. For the Veil vertex-binding
 * mixin, preApply also edits the target's bytecode before the mixin is applied, adding a null
 * guard.
 */
package com.garnelia.gallifreyslegacy.compat;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;
import com.garnelia.gallifreyslegacy.compat.create.ImmersivePortalsCreateCompat;
import com.garnelia.gallifreyslegacy.compat.flywheel.ImmersivePortalsFlywheelCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsClipCompat;
import com.garnelia.gallifreyslegacy.compat.portalclip.ImmersivePortalsVeilCompat;
import com.garnelia.gallifreyslegacy.compat.sodium.ImmersivePortalsSodiumCompat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Gates TARDIS + Immersive Portals compat mixins based on which mods and target classes are present.
 */
public final class GallifreysLegacyMixinPlugin implements IMixinConfigPlugin {
	/**
	 * Fully qualified name that the canceller lambda registered in onLoad compares against each
	 * candidate mixin class name; target class names are ignored.
	 */
	private static final String VEIL_SCREEN_SHAKE =
			"foundry.veil.mixin.screenshake.client.ScreenShakeGameRendererMixin";

	@Override
	public void onLoad(String mixinPackage) {
		if (!ImmersivePortalsClipCompat.isModLoaded("veil")
				|| !ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
			return;
		}
		MixinSquaredBootstrap.init();
		MixinCancellerRegistrar.register((targetClassNames, mixinClassName) ->
				VEIL_SCREEN_SHAKE.equals(mixinClassName));
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Rules are checked top to bottom and the first match decides. The specific name suffixes
		// are resolved before the broad rules that reject whole packages such as .compat.iris. and
		// .compat.sodium., so moving a package rule above a suffix rule would disable that mixin.
		if (mixinClassName.contains(".compat.flywheel.")) {
			return ImmersivePortalsFlywheelCompat.isActive();
		}
		if ((mixinClassName.endsWith("MixinIrisDoorParticleFrame")
				|| mixinClassName.endsWith("MixinIrisLevelPass"))) {
			// Either Iris or Oculus counts. The target must also declare a method named
			// beginLevelRendering with any descriptor, so a target lacking it skips the mixin
			// instead of failing to apply.
			return (ImmersivePortalsClipCompat.isModLoaded("iris")
					|| ImmersivePortalsClipCompat.isModLoaded("oculus"))
					&& ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
					&& MixinClassProbe.methodPresent(targetClassName, "beginLevelRendering");
		}
		if (mixinClassName.endsWith("MixinIrisParticleCoverage")
				|| mixinClassName.endsWith("MixinIrisBufferParticleCoverage")) {
			return (ImmersivePortalsClipCompat.isModLoaded("iris")
					|| ImmersivePortalsClipCompat.isModLoaded("oculus"))
					&& ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
					&& MixinClassProbe.classPresent(targetClassName)
					&& MixinClassProbe.classPresent("net.irisshaders.iris.gl.blending.BlendModeStorage");
		}
		if (mixinClassName.endsWith("MixinSodiumParticleQuads")) {
			return ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
					&& ImmersivePortalsSodiumCompat.isSodiumFamilyLoaded()
					&& MixinClassProbe.methodPresent(targetClassName, "convertOrLog");
		}
		if (mixinClassName.contains(".compat.iris.")) {
			return false;
		}
		if (mixinClassName.endsWith("MixinSodiumWorldRenderer")) {
			return ImmersivePortalsSodiumCompat.shouldApplyMixins();
		}
		if (mixinClassName.contains(".compat.sodium.")) {
			return false;
		}
		if (mixinClassName.endsWith("MixinVeilLightRenderer")
				|| mixinClassName.endsWith("MixinVeilLegacyVertexAttribBindingBuilder")
				|| mixinClassName.endsWith("MixinVeilDynamicBufferManager")
				|| mixinClassName.endsWith("MixinVeilLevelPerspectiveRenderer")) {
			return ImmersivePortalsClipCompat.isModLoaded("veil")
					&& MixinClassProbe.classPresent(targetClassName);
		}
		if (mixinClassName.endsWith("MixinVeilRenderSystemGuard")) {
			return ImmersivePortalsClipCompat.isModLoaded("veil")
					&& MixinClassProbe.classPresent("foundry.veil.api.client.render.VeilRenderSystem");
		}
		if (mixinClassName.endsWith("MixinVeilShaderInstanceIrisStandDown")) {
			return ImmersivePortalsClipCompat.isModLoaded("veil");
		}
		if (mixinClassName.contains(".compat.veil.")) {
			return ImmersivePortalsVeilCompat.isActive();
		}
		if (mixinClassName.contains(".compat.refraction.")) {
			return ImmersivePortalsClipCompat.isImmersivePortalsLoaded()
					&& ImmersivePortalsClipCompat.isModLoaded("refraction");
		}
		if (mixinClassName.contains(".compat.create.")) {
			return ImmersivePortalsCreateCompat.isActive();
		}
		// Immersive Portals mixins are dropped only when that mod is absent; a name matching no
		// rule falls through to true.
		if (mixinClassName.contains(".immptl.") && !ImmersivePortalsClipCompat.isImmersivePortalsLoaded()) {
			return false;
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
		// preApply runs before the mixin is merged, so the null guard is already in the target
		// method when the mixin's own changes are applied.
		if (mixinClassName.endsWith("MixinVeilLegacyVertexAttribBindingBuilder")) {
			skipNullVertexAttributeSlots(targetClass);
		}
	}

	/**
	 * In defineVertexBuffer, inserts a null check on the attribute loaded before the first
	 * VertexAttribute.bufferIndex() comparison, so a null attribute jumps to the mismatch branch.
	 */
	private static void skipNullVertexAttributeSlots(ClassNode targetClass) {
		// The method returns right after inserting a guard, so only the first matching bufferIndex
		// call across all defineVertexBuffer methods is patched. Example: ALOAD 5, INVOKEINTERFACE
		// bufferIndex()I, ILOAD 2, IF_ICMPNE L1 becomes ALOAD 5, IFNULL L1, ALOAD 5,
		// INVOKEINTERFACE ... A null attribute then takes the mismatch branch instead of throwing
		// NullPointerException from the interface call.
		String owner = "foundry/veil/impl/client/render/vertex/LegacyVertexAttribBindingBuilder$VertexAttribute";
		for (MethodNode method : targetClass.methods) {
			if (!"defineVertexBuffer".equals(method.name)) {
				continue;
			}
			for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
				if (!(insn instanceof MethodInsnNode call)) {
					continue;
				}
				if (call.getOpcode() != Opcodes.INVOKEINTERFACE
						|| !owner.equals(call.owner)
						|| !"bufferIndex".equals(call.name)
						|| !"()I".equals(call.desc)) {
					continue;
				}
				// The receiver must come straight from a local variable so the guard can reload
				// the same slot; any other pattern is left unpatched.
				if (!(previousReal(call) instanceof VarInsnNode load)
						|| load.getOpcode() != Opcodes.ALOAD) {
					continue;
				}
				AbstractInsnNode indexLoad = nextReal(call);
				if (!(indexLoad != null)) {
					continue;
				}
				// The real instruction after bufferIndex pushes the other int operand. The one
				// after that must be the IF_ICMPNE whose target label is reused as the null
				// destination.
				AbstractInsnNode afterIndex = nextReal(indexLoad);
				if (!(afterIndex instanceof JumpInsnNode mismatch)
						|| mismatch.getOpcode() != Opcodes.IF_ICMPNE) {
					continue;
				}
				InsnList guard = new InsnList();
				guard.add(new VarInsnNode(Opcodes.ALOAD, load.var));
				guard.add(new JumpInsnNode(Opcodes.IFNULL, mismatch.label));
				// The guard pushes and pops one reference. Inserting it before the original load
				// leaves the stack as the existing sequence expects.
				method.instructions.insertBefore(load, guard);
				return;
			}
		}
	}

	/**
	 * Walks backwards past ASM pseudo-instructions such as labels, line numbers and frames, whose
	 * opcode is -1. It returns the nearest real instruction, or null at the start of the list;
	 * nextReal mirrors this forwards.
	 */
	private static AbstractInsnNode previousReal(AbstractInsnNode insn) {
		for (AbstractInsnNode prev = insn.getPrevious(); prev != null; prev = prev.getPrevious()) {
			if (prev.getOpcode() != -1) {
				return prev;
			}
		}
		return null;
	}

	private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
		for (AbstractInsnNode next = insn.getNext(); next != null; next = next.getNext()) {
			if (next.getOpcode() != -1) {
				return next;
			}
		}
		return null;
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
