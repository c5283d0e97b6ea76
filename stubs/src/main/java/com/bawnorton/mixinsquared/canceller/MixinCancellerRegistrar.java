// Stand-in for MixinSquared's MixinCancellerRegistrar: only the members this mod calls; keeps what is registered.
package com.bawnorton.mixinsquared.canceller;

import java.util.ArrayList;
import java.util.List;

public final class MixinCancellerRegistrar {
    private static final List<MixinCanceller> CANCELLERS = new ArrayList<>();

    private MixinCancellerRegistrar() {}

    public static void register(MixinCanceller canceller) {
        CANCELLERS.add(canceller);
    }
}
