// Stand-in for Simple Clouds' MixinFrustumAccessor: named as an operation receiver type by this mod only.
package dev.nonamecrackers2.simpleclouds.mixin;

public interface MixinFrustumAccessor {
}
