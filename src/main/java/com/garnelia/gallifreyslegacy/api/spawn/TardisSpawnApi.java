/*
 * Places a TARDIS exterior block and ties it to saved TARDIS data, or tears a TARDIS down.
 * Placement runs its checks in a fixed order: horizontal facing, then operator permission for
 * force, then a known exterior type, then a replaceable anchor block, then footprint clearance and
 * support unless forced. It then sets the block, binds its block entity to the placer and records
 * the type in the saved data. Any failure after the block is set removes the block again. Removal
 * either destroys a still-matching exterior block in place, or posts TardisDestroyedEvent, deletes
 * the interior dimension and drops the saved entry.
 */
package com.garnelia.gallifreyslegacy.api.spawn;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.event.TardisDestroyedEvent;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.content.TardisExteriorRegistry;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.internal.ApiInternals;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/** Places (or removes) a TARDIS exterior block and binds it to its {@link TardisData}. */
@Deprecated(forRemoval = true)
public final class TardisSpawnApi {

  /**
   * Built once and reused on every placement, because the panel states passed to the footprint
   * check never vary.
   */
  private static final TardisExteriorShapes.PanelStates CLOSED_PANELS =
      new TardisExteriorShapes.PanelStates(true, true, false, false);

  private TardisSpawnApi() {}

  public static ApiResult<TardisHandle> placeExterior(
      ServerLevel level,
      BlockPos pos,
      Direction facing,
      boolean diagonal,
      ServerPlayer placer,
      @Nullable ResourceLocation exteriorType) {
    // Defaulting force to false keeps callers of this overload on the normal checked path, and it
    // never needs operator permission.
    return placeExterior(level, pos, facing, diagonal, placer, exteriorType, false);
  }

  public static ApiResult<TardisHandle> placeExterior(
      ServerLevel level,
      BlockPos pos,
      Direction facing,
      boolean diagonal,
      ServerPlayer placer,
      @Nullable ResourceLocation exteriorType,
      boolean force) {
    Objects.requireNonNull(level, "level");
    Objects.requireNonNull(pos, "pos");
    Objects.requireNonNull(facing, "facing");
    Objects.requireNonNull(placer, "placer");

    // UP and DOWN are rejected before any world access, so only the four horizontal directions can
    // reach placement.
    if (facing.getAxis() == Direction.Axis.Y) {
      return ApiResult.invalid("facing");
    }
    // Bypassing clearance/support checks is an operator-only override. Non-operators
    // must go through the normal clearance/support path.
    if (force && !placer.hasPermissions(2)) {
      return ApiResult.failed("not_permitted");
    }
    // A null type falls back to the built-in factory exterior id, which must still be registered
    // to pass the next check.
    ResourceLocation type = exteriorType != null ? exteriorType : TardisMod.id("exteriors/factory");
    if (TardisExteriorRegistry.get(type).isEmpty()) {
      return ApiResult.invalid("unknown_exterior");
    }
    // Runs even when forced: only the anchor position itself must be replaceable. For example, air
    // passes here, while a solid block returns "blocked".
    if (!level.getBlockState(pos).canBeReplaced()) {
      return ApiResult.failed("blocked");
    }
    if (!force) {
      // The shell needs a clear footprint (with closed panels) and support beneath it.
      if (!TardisExteriorShapes.shellFootprintClearAt(
          level,
          pos,
          facing,
          diagonal,
          type,
          TardisExteriorGridOffset.Offset.ZERO,
          CLOSED_PANELS,
          false)) {
        return ApiResult.failed("no_clearance");
      }
      if (!TardisExteriorShapes.shellSupported(level, pos)) {
        return ApiResult.failed("unsupported");
      }
    }

    // 1. Place the exterior block.
    FluidState fluid = level.getFluidState(pos);
    // The fluid is read before the block is replaced. It maps onto the logged flags: a lava source
    // at pos gives LAVALOGGED true and WATERLOGGED false, and no fluid leaves both false.
    BlockState state =
        ModBlocks.TARDIS_EXTERIOR
            .get()
            .defaultBlockState()
            .setValue(TardisExteriorBlock.FACING, facing)
            .setValue(TardisExteriorBlock.DIAGONAL, diagonal)
            .setValue(TardisExteriorBlock.WATERLOGGED, fluid.is(FluidTags.WATER))
            .setValue(TardisExteriorBlock.LAVALOGGED, fluid.is(FluidTags.LAVA));
    // A false result means the world was not changed, so there is nothing to roll back yet.
    if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
      return ApiResult.failed("set_block");
    }
    // From here on the block exists, so each failure removes it again rather than leave an unbound
    // exterior in the world.
    if (!(level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be)) {
      level.removeBlock(pos, false);
      return ApiResult.failed("no_be");
    }

    // 2. Bind the exterior to the placer and record its exterior type.
    be.applySyncedExteriorType(type);
    // Binding is expected to give the block entity a tardis id. A null id afterwards is treated as
    // a failed bind.
    be.bindToPlayer(placer);
    UUID id = be.tardisId();
    if (id == null) {
      level.removeBlock(pos, false);
      return ApiResult.failed("unbindable");
    }
    MinecraftServer server = level.getServer();
    // The id must resolve to saved data. If it does not, the freshly placed block is removed.
    TardisData data = ApiInternals.data(server, id);
    if (data == null) {
      level.removeBlock(pos, false);
      return ApiResult.failed("no_data");
    }
    data.setExteriorType(type);
    // Marks the saved data dirty so the exterior type just written is persisted.
    ApiInternals.markDirty(server);
    // Applied again after binding and the data update, so the block entity ends on the same type
    // that was just stored.
    be.applySyncedExteriorType(type);
    return ApiResult.ok(ApiInternals.wrap(data));
  }

  public static ApiResult<Void> removeExterior(
      MinecraftServer server, UUID tardisId, @Nullable ServerPlayer actor) {
    Objects.requireNonNull(server, "server");
    Objects.requireNonNull(tardisId, "tardisId");
    // The lookup runs before the permission gate, so an unknown id reports not-found even when the
    // actor is null.
    TardisData data = ApiInternals.data(server, tardisId);
    if (data == null) {
      return ApiResult.notFound();
    }
    // Permission gate: only the owner or an operator may destroy a tardis. A null actor is not
    // permitted.
    if (actor == null) {
      return ApiResult.failed("not_permitted");
    }
    // Either condition is enough. For example, the owner without operator level passes, and a
    // non-owner with level 2 passes.
    if (!actor.getUUID().equals(data.owner()) && !actor.hasPermissions(2)) {
      return ApiResult.failed("not_permitted");
    }
    // Delegates to the unchecked overload, which looks the data up a second time.
    return removeExterior(server, tardisId);
  }

  public static ApiResult<Void> removeExterior(MinecraftServer server, UUID tardisId) {
    Objects.requireNonNull(server, "server");
    Objects.requireNonNull(tardisId, "tardisId");
    TardisData data = ApiInternals.data(server, tardisId);
    if (data == null) {
      return ApiResult.notFound();
    }
    // Both the dimension and the position must be recorded; if either is null, the interior-only
    // path at the end is taken.
    if (data.exteriorDimension() != null && data.exteriorPos() != null) {
      ServerLevel level = server.getLevel(data.exteriorDimension());
      if (level == null) {
        // Fails without touching the saved data when the server has no level for the recorded
        // dimension.
        return ApiResult.failed("dimension");
      }
      BlockPos pos = data.exteriorPos();
      // The block entity must carry this same tardis id, so a different TARDIS's exterior at that
      // position is left alone.
      if (level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be
          && tardisId.equals(be.tardisId())) {
        // The matching exterior block is still there: destroy it in place.
        level.destroyBlock(pos, false);
        // This branch neither posts the event nor deletes the dimension or saved entry itself,
        // unlike the two paths below.
        return ApiResult.ok();
      }
      // No matching block entity (stale/missing block) — post the event, then discard the
      // dimension and forget the data ourselves.
      NeoForge.EVENT_BUS.post(new TardisDestroyedEvent(server, ApiInternals.wrap(data)));
      // The event is posted while the data still exists. Only then is the dimension deleted and
      // the saved entry removed.
      TardisDimensionHelper.delete(server, data);
      ApiInternals.saved(server).remove(tardisId);
      return ApiResult.ok();
    }
    // No recorded exterior position — just discard the interior and forget the data.
    TardisSavedData saved = ApiInternals.saved(server);
    NeoForge.EVENT_BUS.post(new TardisDestroyedEvent(server, ApiInternals.wrap(data)));
    TardisDimensionHelper.delete(server, data);
    saved.remove(tardisId);
    return ApiResult.ok();
  }
}
