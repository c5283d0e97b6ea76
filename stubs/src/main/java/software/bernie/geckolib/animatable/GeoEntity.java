// Stand-in for GeckoLib's GeoEntity: only the members this mod uses.
package software.bernie.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {

    @Override
    default double getTick(Object object) {
        return software.bernie.geckolib.util.RenderUtil.getCurrentTick();
    }
}
