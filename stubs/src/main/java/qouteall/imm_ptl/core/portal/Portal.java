// Stand-in for Immersive Portals' Portal: an entity of its level with the geometry (its box spans its rectangle), destination and flags the mod sets and reads; teleporting and rendering do nothing.
package qouteall.imm_ptl.core.portal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.animation.PortalAnimation;
import qouteall.imm_ptl.core.portal.animation.UnilateralPortalState;
import qouteall.imm_ptl.core.portal.shape.PortalShape;
import qouteall.imm_ptl.core.portal.shape.RectangularPortalShape;
import qouteall.q_misc_util.my_util.DQuaternion;
import qouteall.q_misc_util.my_util.RayTraceResult;

public class Portal extends Entity {
    public static EntityType<Portal> ENTITY_TYPE =
            EntityType.Builder.<Portal>of(Portal::new, MobCategory.MISC).sized(0.0F, 0.0F).build("immersive_portals:portal");
    // Immersive Portals registers its entity type, as every entity type of the game is.
    static { net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, "immersive_portals:portal", ENTITY_TYPE); }

    public String portalTag;
    public boolean renderingMergable;
    public final PortalAnimation animation = new PortalAnimation();

    private Vec3 axisW = new Vec3(1, 0, 0);
    private Vec3 axisH = new Vec3(0, 1, 0);
    private double width;
    private double height;
    private ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.ZERO;
    private DQuaternion rotation;
    private double scaling = 1.0;
    private boolean teleportable = true;
    private boolean interactable = true;
    private boolean visible = true;
    private boolean crossPortalCollisionEnabled = true;

    public Portal(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.dimensionTo = level == null ? null : level.dimension();
    }

    // ---- geometry ----

    public Vec3 getOriginPos() {
        return position();
    }

    public void setOriginPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public Vec3 getAxisW() {
        return axisW;
    }

    public Vec3 getAxisH() {
        return axisH;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public void setWidth(double width) {
        this.width = width;
        setBoundingBox(makeBoundingBox());
    }

    public void setHeight(double height) {
        this.height = height;
        setBoundingBox(makeBoundingBox());
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW.normalize();
        this.axisH = axisH.normalize();
        this.width = width;
        this.height = height;
        setBoundingBox(makeBoundingBox());
    }

    /** The box around the portal's rectangle (flat along its normal). */
    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox() {
        if (axisW == null) return super.makeBoundingBox();
        Vec3 a = getPointInPlane(-width / 2, -height / 2), b = getPointInPlane(width / 2, height / 2);
        Vec3 c = getPointInPlane(-width / 2, height / 2), d = getPointInPlane(width / 2, -height / 2);
        return new net.minecraft.world.phys.AABB(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)), Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)),
                Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)), Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z)));
    }

    /** The side the portal faces: axisW x axisH. */
    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }

    /** The direction one looks through the portal, seen from the destination side. */
    public Vec3 getContentDirection() {
        return transformLocalVecNonScale(getNormal().scale(-1));
    }

    public Vec3 getPointInPlane(double xInPlane, double yInPlane) {
        return getOriginPos().add(axisW.scale(xInPlane)).add(axisH.scale(yInPlane));
    }

    public double getDistanceToPlane(Vec3 pos) {
        return pos.subtract(getOriginPos()).dot(getNormal());
    }

    public double getDistanceToNearestPointInPortal(Vec3 pos) {
        Vec3 rel = pos.subtract(getOriginPos());
        double w = Math.max(-width / 2, Math.min(width / 2, rel.dot(axisW)));
        double h = Math.max(-height / 2, Math.min(height / 2, rel.dot(axisH)));
        return getPointInPlane(w, h).distanceTo(pos);
    }

    /** True when the segment goes from the front of the portal to its back through the opening. */
    public boolean isMovedThroughPortal(Vec3 lastTickPos, Vec3 pos) {
        return generalRayTrace(lastTickPos, pos, 0) != null && getDistanceToPlane(lastTickPos) > 0;
    }

    /** The point where the segment crosses the portal rectangle, or null. */
    public RayTraceResult generalRayTrace(Vec3 from, Vec3 to, double leniency) {
        double a = getDistanceToPlane(from);
        double b = getDistanceToPlane(to);
        if (a == b || Math.signum(a) == Math.signum(b) && a != 0 && b != 0) return null;
        double t = a / (a - b);
        Vec3 hit = from.add(to.subtract(from).scale(t));
        Vec3 rel = hit.subtract(getOriginPos());
        if (Math.abs(rel.dot(axisW)) > width / 2 + leniency || Math.abs(rel.dot(axisH)) > height / 2 + leniency) return null;
        return new RayTraceResult(t, hit, getNormal());
    }

    public UnilateralPortalState getThisSideState() {
        return new UnilateralPortalState(level().dimension(), getOriginPos(), axisW, axisH, width, height);
    }

    /** Every portal here is the rectangle its axes, width and height span. */
    public PortalShape getPortalShape() {
        return RectangularPortalShape.INSTANCE;
    }

    // ---- destination and transformation ----

    public ResourceKey<Level> getDestDim() {
        return dimensionTo;
    }

    public void setDestinationDimension(ResourceKey<Level> dim) {
        this.dimensionTo = dim;
    }

    public Vec3 getDestPos() {
        return destination;
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
    }

    /** The destination level: the server's level of that dimension, or the client's loaded one. */
    public Level getDestWorld() {
        if (level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getLevel(dimensionTo);
        }
        return ClientWorldLoader.getOptionalWorld(dimensionTo);
    }

    /** The rotation, or null for none. */
    public DQuaternion getRotation() {
        return rotation;
    }

    public void setRotationTransformation(DQuaternion rotation) {
        this.rotation = rotation;
    }

    public double getScale() {
        return scaling;
    }

    public void setScaleTransformation(double scale) {
        this.scaling = scale;
    }

    public Vec3 transformLocalVecNonScale(Vec3 localVec) {
        return rotation == null ? localVec : rotation.rotate(localVec);
    }

    public Vec3 transformLocalVec(Vec3 localVec) {
        return transformLocalVecNonScale(localVec).scale(scaling);
    }

    public Vec3 transformPoint(Vec3 pos) {
        return transformLocalVec(pos.subtract(getOriginPos())).add(destination);
    }

    public Vec3 inverseTransformPoint(Vec3 pos) {
        Vec3 local = pos.subtract(destination).scale(1.0 / scaling);
        return (rotation == null ? local : rotation.getConjugated().rotate(local)).add(getOriginPos());
    }

    /** Whether the point lies beyond the destination plane, along the content direction, by more than offset. */
    public boolean isOnDestinationSide(Vec3 pos, double offset) {
        return pos.subtract(destination).dot(getContentDirection()) > offset;
    }

    /**
     * Every player gets the portal here, unlike Immersive Portals, which can limit a portal to one
     * player.
     */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) {
        return true;
    }

    public boolean isPortalValid() {
        return dimensionTo != null && width > 0 && height > 0 && !isRemoved();
    }

    // ---- flags ----

    public void setTeleportable(boolean teleportable) {
        this.teleportable = teleportable;
    }

    public boolean isInteractable() {
        return interactable;
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setIsVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The flag is ignored here, while Immersive Portals stores it on the portal for its renderer.
     */
    public void setFuseView(boolean fuseView) {
    }

    public void setCrossPortalCollisionEnabled(boolean enabled) {
        this.crossPortalCollisionEnabled = enabled;
    }

    /** An entity collides with a portal it may pass through. */
    public boolean canCollideWithEntity(Entity entity) {
        return teleportable;
    }

    public void disableDefaultAnimation() {
        animation.defaultAnimation.setDisableUntil(Long.MAX_VALUE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Only portalTag is read and written here, so geometry, destination, scale, rotation and flags
     * are not saved, unlike Immersive Portals, which stores them in the portal's tag.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("portalTag")) portalTag = tag.getString("portalTag");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (portalTag != null) tag.putString("portalTag", portalTag);
    }

    /** Cached geometry and client sync are not kept here. */
    public void updateCache() {
    }

    /**
     * Nothing is reloaded or sent to clients here, so clients see none of the changes this method
     * would push in Immersive Portals.
     */
    public void reloadAndSyncToClientNextTick() {
    }
}
