// Stand-in for GeckoLib's Animation: a named clip and its bone tracks.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

public record Animation(String name, double length, BoneAnimation[] boneAnimations) {
}
