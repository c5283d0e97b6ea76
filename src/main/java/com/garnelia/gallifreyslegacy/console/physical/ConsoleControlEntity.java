/*
 * Stands in for one console control as a non-physical, invulnerable entity whose identity,
 * highlight, colour, dance mark, owning console position and hitbox half-extents all live in
 * synced entity data, so client and server build the same box from the same values. create places
 * it from a layout slot, fit can later resize it around a model box, and makeBoundingBox rebuilds
 * the centred box whenever the position or, on the client, the synced data changes. A main-hand
 * right click is redirected to the sibling control the player is actually aiming at and handed
 * with a click kind to ConsoleControlHandler on the server. It is never written to chunk data and
 * discards itself once no block entity remains at its console position.
 */
package com.garnelia.gallifreyslegacy.console.physical;

import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ConsoleControlEntity extends Entity {
    /**
     * The control is synced as its enum ordinal, so control() depends on ConsoleControlId
     * declaration order.
     */
    private static final EntityDataAccessor<Integer> DATA_CONTROL =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HIGHLIGHT =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_COLOR =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DANCE =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<BlockPos> DATA_CONSOLE =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.BLOCK_POS);
    /**
     * HALF_X, HALF_Y and HALF_Z are half-widths of a box centred on the entity position, not the
     * usual feet-anchored size.
     */
    private static final EntityDataAccessor<Float> HALF_X =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HALF_Y =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HALF_Z =
            SynchedEntityData.defineId(ConsoleControlEntity.class, EntityDataSerializers.FLOAT);

    public ConsoleControlEntity(EntityType<? extends ConsoleControlEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setCustomNameVisible(false);
    }

    /**
     * Returns null if the entity type cannot create an instance and does not add the entity to the
     * level. The position is the console block's corner coordinates plus the layout offset, e.g.
     * console at (10,64,10) with offset (0.5,1.1,0.2) gives (10.5,65.1,10.2).
     */
    public static ConsoleControlEntity create(
            Level level, BlockPos consolePos, Type40ConsoleLayout.Slot slot, DirectionFacing facing) {
        ConsoleControlEntity e = ModEntities.CONSOLE_CONTROL.get().create(level);
        if (e == null) {
            return null;
        }
        e.setControl(slot.id());
        e.setConsolePos(consolePos);
        Vec3 off = Type40ConsoleLayout.entityPos(slot, facing.direction());
        e.setPos(consolePos.getX() + off.x, consolePos.getY() + off.y, consolePos.getZ() + off.z);
        e.setCustomName(null);
        return e;
    }

    public record DirectionFacing(Direction direction) {}

    /**
     * Resets the colour to the control's default, so any setColor call must come after this.
     */
    public void setControl(ConsoleControlId id) {
        this.entityData.set(DATA_CONTROL, id.ordinal());
        this.entityData.set(DATA_COLOR, id.color());
        this.setCustomName(null);
    }

    /**
     * An out-of-range ordinal yields NAVCOM instead of an index exception.
     */
    public ConsoleControlId control() {
        int ord = this.entityData.get(DATA_CONTROL);
        ConsoleControlId[] values = ConsoleControlId.values();
        if (ord < 0 || ord >= values.length) {
            return ConsoleControlId.NAVCOM;
        }
        return values[ord];
    }

    // -----------------------------------------------------------------------
    // Synced state
    // -----------------------------------------------------------------------
    public void setHighlighted(boolean highlighted) {
        this.entityData.set(DATA_HIGHLIGHT, highlighted);
    }

    public boolean highlighted() {
        return this.entityData.get(DATA_HIGHLIGHT);
    }

    public int color() {
        return this.entityData.get(DATA_COLOR);
    }

    public void setColor(int color) {
        this.entityData.set(DATA_COLOR, color);
    }

    public void setDanceMark(int mark) {
        this.entityData.set(DATA_DANCE, mark);
    }

    public int danceMark() {
        return this.entityData.get(DATA_DANCE);
    }

    public void setConsolePos(BlockPos pos) {
        this.entityData.set(DATA_CONSOLE, pos.immutable());
    }

    public BlockPos consolePos() {
        return this.entityData.get(DATA_CONSOLE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The defaults give control ordinal 0 (NAVCOM), white colour and a 0.2 × 0.18 × 0.2 box.
        builder.define(DATA_CONTROL, 0);
        builder.define(DATA_HIGHLIGHT, false);
        builder.define(DATA_COLOR, 0x00FFFFFF);
        builder.define(DATA_DANCE, 0);
        builder.define(DATA_CONSOLE, BlockPos.ZERO);
        builder.define(HALF_X, 0.1F);
        builder.define(HALF_Y, 0.09F);
        builder.define(HALF_Z, 0.1F);
    }

    /**
     * Grows the box by 0.04 on each side and clamps each half-width to at least 0.05, e.g. a
     * 0.2-wide box becomes 0.28 wide (half 0.14), while a flat box becomes 0.08 (half 0.04,
     * clamped to 0.05). The setPos call still uses the old half-widths, and the server does not
     * rebuild on data changes, so the final applyBox is needed.
     */
    public void fit(AABB box) {
        AABB grown = box.inflate(0.04);
        Vec3 center = grown.getCenter();
        this.setPos(center.x, center.y, center.z);
        this.entityData.set(HALF_X, (float) Math.max(0.05, grown.getXsize() * 0.5));
        this.entityData.set(HALF_Y, (float) Math.max(0.05, grown.getYsize() * 0.5));
        this.entityData.set(HALF_Z, (float) Math.max(0.05, grown.getZsize() * 0.5));
        applyBox();
    }

    @Override
    public float getPickRadius() {
        // Zero keeps the pick area exactly equal to the bounding box, with no extra margin between
        // tightly packed controls.
        return 0.0F;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only the client rebuilds here, when synced half-widths or position data arrive; the
        // server rebuilds through fit and setPos.
        if (this.level().isClientSide) {
            applyBox();
        }
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        // Only refresh the bbox once the data container exists.
        if (this.entityData != null) {
            applyBox();
        }
    }

    @Override
    protected AABB makeBoundingBox() {
        // Before the data container exists, the box comes from the entity type's own dimensions.
        if (this.entityData == null) {
            return super.makeBoundingBox();
        }
        float hx = this.entityData.get(HALF_X);
        float hy = this.entityData.get(HALF_Y);
        float hz = this.entityData.get(HALF_Z);
        // Example: at y = 65 with hy = 0.09, the box spans 64.91 to 65.09.
        return new AABB(this.getX() - hx, this.getY() - hy, this.getZ() - hz,
                this.getX() + hx, this.getY() + hy, this.getZ() + hz);
    }

    private void applyBox() {
        this.setBoundingBox(this.makeBoundingBox());
    }

    // -----------------------------------------------------------------------
    // Interaction
    // -----------------------------------------------------------------------
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        // Neither pushable nor collidable, so players walk through controls while still being able
        // to pick them.
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to chunk data, so these entities are gone after the chunk unloads.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, InteractionHand hand) {
        // The game offers interaction to each hand, so ignoring the off hand keeps one click from
        // acting twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        ConsoleControlEntity target = aimedSibling(player);
        if (this.level().isClientSide) {
            // The client only reports success, which produces the arm swing; the server does the
            // actual handling.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp) {
            // Sneaking gives FULL (step +1 × 10), otherwise PRIMARY (step +1).
            ConsoleClick click = player.isShiftKeyDown() ? ConsoleClick.FULL : ConsoleClick.PRIMARY;
            ConsoleControlHandler.handle(sp, target, click);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /**
     * Samples a point at full reach along the look ray and asks TardisConsoleBlock which control
     * lies there. If that is another control, it searches nearby entities for the same console's
     * entity with that id, falling back to this entity.
     */
    private ConsoleControlEntity aimedSibling(Player player) {
        Vec3 look = player.getViewVector(1.0F);
        // Guards against normalising a zero-length look vector.
        if (look.lengthSqr() < 1.0E-8) {
            return this;
        }
        Vec3 sample = player.getEyePosition().add(look.normalize().scale(player.blockInteractionRange()));
        ConsoleControlId aimed = TardisConsoleBlock.aimedControl(player, this.level(), consolePos(), sample);
        if (aimed == null || aimed == control()) {
            return this;
        }
        // The unit cube of the console block grown to a 6.6 × 4.2 × 6.6 region around it.
        AABB search = new AABB(consolePos()).inflate(2.8, 1.6, 2.8);
        for (ConsoleControlEntity other : this.level().getEntitiesOfClass(ConsoleControlEntity.class, search)) {
            // Matching the console position keeps a neighbouring console's controls from
            // answering.
            if (consolePos().equals(other.consolePos()) && other.control() == aimed) {
                return other;
            }
        }
        return this;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Override mouse-down attacks but let right-click/shift-right-click path through.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Together with invulnerability, left-click attacks never damage or remove a control.
        return false;
    }

    // -----------------------------------------------------------------------
    // Ticking
    // -----------------------------------------------------------------------
    @Override
    public void tick() {
        super.tick();
        // Clearing the stored name every tick means hover text always comes from the getName and
        // getDisplayName overrides.
        if (this.isCustomNameVisible()) {
            this.setCustomNameVisible(false);
        }
        if (this.getCustomName() != null) {
            this.setCustomName(null);
        }
        if (this.level().isClientSide) {
            return;
        }
        // Despawn when the parent console is gone.
        if (this.tickCount % 40 == 0) {
            if (this.level().getBlockEntity(this.consolePos()) == null) {
                this.discard();
            }
        }
    }

    @Override
    public Component getName() {
        return hoverName();
    }

    @Override
    public Component getDisplayName() {
        return hoverName();
    }

    /**
     * A highlighted control gets the translatable highlight prefix ("▶ " in the fallback). A
     * positive dance mark tints the label with the synced colour; otherwise the default style is
     * kept.
     */
    private Component hoverName() {
        ConsoleControlId id = control();
        Component name = highlighted()
                ? Component.translatableWithFallback(
                        "gallifreys_legacy.console.control.highlight", "▶ %1$s", id.displayName())
                : id.displayName();
        if (danceMark() <= 0) {
            return name;
        }
        return Component.empty().append(name)
                .withStyle(style -> style.withColor(color()));
    }

    /**
     * Nothing extra is stored; all state lives in synced data only.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
