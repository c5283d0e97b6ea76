package com.garnelia.gallifreyslegacy.blockentity;

import com.garnelia.gallifreyslegacy.block.TardisInteriorPortalFrameBlock;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.model.TardisDoorAlignment;
import com.garnelia.gallifreyslegacy.model.TardisDoorsGeoComposer;
import com.garnelia.gallifreyslegacy.model.TardisExteriorAssets;
import com.garnelia.gallifreyslegacy.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Holds the per-interior metadata for a {@link TardisInteriorPortalFrameBlock}: which TARDIS
 * it belongs to, the TARDIS's outside exterior type (for the frame mesh), and the chosen
 * door alignment (for the frame mesh).
 * <p>
 * Live-syncs to client on every {@link net.minecraft.world.level.Level#sendBlockUpdated sendBlockUpdated}
 * call via the standard {@link #getUpdatePacket} / {@link #getUpdateTag} pair.
 */
public class TardisInteriorPortalFrameBlockEntity extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tardis.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID tardisId;
    @Nullable
    private ResourceLocation exteriorType;
    /** Door alignment, always kept clamped by {@link TardisDoorAlignment#clamp}. */
    private int doorAlign;
    /**
     * Not saved, so it restarts from 0 on every load and the 20-tick refresh phase shifts with it.
     */
    private int tickCount;

    public TardisInteriorPortalFrameBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TARDIS_INTERIOR_PORTAL_FRAME.get(), pos, state);
    }

    public void tick(Level level) {
        // Counted on both sides before the early returns, so the 20-tick cadence counts every
        // call; only the server reads it.
        this.tickCount++;
        if (level.isClientSide()) {
            return;
        }
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // A frame with no TARDIS id has nothing to look up, so no refresh happens until
        // setTardisId is called.
        if (tardisId == null) {
            return;
        }
        // Every 20 ticks, re-read the exterior type from saved data and push any change to clients.
        if (tickCount % 20 == 0) {
            // Saved data is always read from the overworld, whichever level this frame sits in.
            TardisSavedData saved = TardisSavedData.get(server.getServer().overworld());
            TardisData data = saved.get(tardisId).orElse(null);
            if (data == null) {
                return;
            }
            boolean changed = false;
            ResourceLocation ext = data.exteriorType();
            // A null exterior in saved data never clears the stored one. A stored null is replaced
            // by the first non-null value, since equals(null) is false.
            if (ext != null && !ext.equals(this.exteriorType)) {
                this.exteriorType = ext;
                changed = true;
            }
            if (changed) {
                this.setChanged();
                // Flag 3 combines a neighbour update (1) with a send to clients (2). This is the
                // only place the frame pushes itself to clients.
                level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
            }
        }
    }

    @Nullable
    public UUID tardisId() {
        return tardisId;
    }

    /**
     * The setters below only mark the chunk dirty. Clients see the new value only after some block
     * update sends it.
     */
    public void setTardisId(UUID id) {
        this.tardisId = id;
        this.setChanged();
    }

    public void setExteriorType(@Nullable ResourceLocation type) {
        this.exteriorType = type;
        this.setChanged();
    }

    public void setDoorAlign(int align) {
        // Clamped here and on load, so every stored, saved or rendered value is already in range.
        this.doorAlign = TardisDoorAlignment.clamp(align);
        this.setChanged();
    }

    /** Resolves the frame model variant for the renderer. */
    public ResourceLocation geoVariant() {
        // An unset exterior falls back to the default, so the renderer always gets a variant.
        ResourceLocation ext = exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
        return TardisDoorsGeoComposer.interiorFrameVariantId(TardisInteriorPortalFrameBlock.geoType(), ext, doorAlign);
    }

    /** Texture path computed from the stored exterior type. */
    public ResourceLocation textureVariant() {
        ResourceLocation ext = exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
        return TardisExteriorAssets.interiorDoorFrameTexture(ext);
    }

    public int doorAlign() {
        return doorAlign;
    }

    /** Returns the exterior type stored on this BE, or the default exterior if unset. */
    @Nullable
    public ResourceLocation exteriorType() {
        return exteriorType != null ? exteriorType : TardisData.DEFAULT_EXTERIOR;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "idle", 0, state -> {
            state.setAndContinue(IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (tardisId != null) {
            tag.putUUID("TardisId", this.tardisId);
        }
        if (exteriorType != null) {
            tag.putString("ExteriorType", this.exteriorType.toString());
        }
        // Zero is not written. Load sets a field only when its key is present, so a missing key
        // leaves the current value in place (0 on a fresh entity).
        if (doorAlign != 0) {
            tag.putInt("DoorAlign", this.doorAlign);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("TardisId")) {
            this.tardisId = tag.getUUID("TardisId");
        }
        if (tag.contains("ExteriorType")) {
            // tryParse yields null for a malformed string, which leaves the exterior unset and
            // routes rendering to the default.
            this.exteriorType = ResourceLocation.tryParse(tag.getString("ExteriorType"));
        }
        if (tag.contains("DoorAlign")) {
            // Clamped again so out-of-range saved values come back into range.
            this.doorAlign = TardisDoorAlignment.clamp(tag.getInt("DoorAlign"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Writes the same keys as saveAdditional, except that DoorAlign is always written: the
        // client loads this tag into an entity that may still hold an older nonzero alignment.
        // The packet below carries this tag.
        CompoundTag tag = super.getUpdateTag(registries);
        if (tardisId != null) {
            tag.putUUID("TardisId", this.tardisId);
        }
        if (exteriorType != null) {
            tag.putString("ExteriorType", this.exteriorType.toString());
        }
        tag.putInt("DoorAlign", this.doorAlign);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
