// Stand-in for GeckoLib's GeoBlockEntity: only the members this mod uses.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
    /** Starts a triggerable animation on the named controller of this block entity (no network). */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0L).tryTriggerAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object object) {
        return software.bernie.geckolib.util.RenderUtil.getCurrentTick();
    }
}
