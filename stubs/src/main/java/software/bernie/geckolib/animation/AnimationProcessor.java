// Stand-in for GeckoLib's AnimationProcessor: remembers the baked model its bones come from and records each bone's rest pose.
package software.bernie.geckolib.animation;

import java.util.Optional;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public class AnimationProcessor {
    private BakedGeoModel activeModel;

    public void setActiveModel(BakedGeoModel model) {
        this.activeModel = model;
        if (model != null) for (GeoBone bone : model.topLevelBones()) saveSnapshots(bone);
    }

    private static void saveSnapshots(GeoBone bone) {
        bone.saveInitialSnapshot();
        for (GeoBone child : bone.getChildBones()) saveSnapshots(child);
    }

    /** The bone of the active model with this name, searched through every level of the tree. */
    public Optional<GeoBone> getBone(String boneName) {
        if (activeModel == null) return Optional.empty();
        for (GeoBone bone : activeModel.topLevelBones()) {
            GeoBone found = find(bone, boneName);
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    private static GeoBone find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return bone;
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
}
