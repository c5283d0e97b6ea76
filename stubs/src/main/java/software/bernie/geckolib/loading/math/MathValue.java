// Stand-in for GeckoLib's MathValue: a keyframe value.
package software.bernie.geckolib.loading.math;

public interface MathValue {
    double get();
}
