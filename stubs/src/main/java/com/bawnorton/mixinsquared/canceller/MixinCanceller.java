// Stand-in for MixinSquared's mixin canceller callback: the shape of the lambdas this mod registers.
package com.bawnorton.mixinsquared.canceller;

import java.util.List;

@FunctionalInterface
public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
