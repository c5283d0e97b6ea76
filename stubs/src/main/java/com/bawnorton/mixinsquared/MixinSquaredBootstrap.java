// Stand-in for MixinSquared's MixinSquaredBootstrap: only the members this mod calls; no Mixin service to hook here.
package com.bawnorton.mixinsquared;

public final class MixinSquaredBootstrap {
    private MixinSquaredBootstrap() {}

    public static void init() {
    }
}
