// Stand-in for GeckoLib's Keyframe: one segment of a track.
package software.bernie.geckolib.animation.keyframe;

public record Keyframe<T>(double length, T startValue, T endValue) {
}
