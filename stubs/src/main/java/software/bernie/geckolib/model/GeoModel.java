// Stand-in for GeckoLib's GeoModel: resource lookups and bone access the mod's models override and use; models and
// animation files come from GeckoLibCache (the client resources).
package software.bernie.geckolib.model;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Logger LOGGER = LoggerFactory.getLogger("geckolib");
    private final AnimationProcessor processor = new AnimationProcessor();
    private final Set<String> reportedMissing = new HashSet<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked geo file; a model resource that is not loaded fails, as it does in the game. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) throw new IllegalArgumentException("Unable to find model: " + location);
        processor.setActiveModel(model);
        return model;
    }

    public AnimationProcessor getAnimationProcessor() {
        return processor;
    }

    public Optional<GeoBone> getBone(String name) {
        return processor.getBone(name);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /**
     * Runs every controller's handler for this instance, then the model's custom animations. A clip a controller
     * plays that the model's animation file lacks is reported once, as GeckoLib reports it.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        BakedAnimations file = GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState);
            RawAnimation playing = controller.getCurrentRawAnimation();
            if (playing == null) continue;
            for (RawAnimation.Stage stage : playing.getAnimationStages()) {
                if ((file == null || file.getAnimation(stage.animationName()) == null) && reportedMissing.add(stage.animationName())) {
                    LOGGER.warn("Could not find animation {} in {} for {}", stage.animationName(), getAnimationResource(animatable),
                            animatable.getClass().getSimpleName());
                }
            }
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }
}
