/*
 * Runs the TARDIS "tucked" doorway mode, where a vestibule exterior block (the porch) sits in the
 * interior dimension and vestibule portals join it to the cabin door. setMode checks the current
 * mode, occupancy, flight and each registered policy, then calls enable or disable. enable places
 * the porch, removes the exterior's direct door portals and calls ensure. ensure rebuilds the
 * porch, its barrier platform, the cabin flag, the hop portals, the porch door state and any open
 * entry link, in that order. toggleFromPorch handles porch door clicks: it resolves the clicked
 * leaf, checks seal, key, swing and API gate, then writes the result to the flight entity or world
 * exterior, to the cabin door and finally to the porch. All of these methods share state through
 * TardisData fields such as tuckedDoorway, tuckedExteriorPos, interiorDoorPos and exteriorPos.
 */
package com.garnelia.gallifreyslegacy.portal;

import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.TardisHandle;
import com.garnelia.gallifreyslegacy.api.doorway.DoorwayMode;
import com.garnelia.gallifreyslegacy.api.doorway.TardisDoorwayApi;
import com.garnelia.gallifreyslegacy.api.portal.DoorLeaf;
import com.garnelia.gallifreyslegacy.api.spi.DoorwayModePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.block.TardisDoorPicker;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.flight.RealWorldFlight;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Tucked doorway: a <b>vestibule exterior</b> (the porch) is parked in the Interior, linked
 * to the cabin door through vestibule portals.
 *
 * <p>Mode flips are blocked while occupied or in flight, require approval from every
 * doorway policy, and rebuild porch + platform + vestibule hops.
 */
public final class TardisVestibuleDoorway {

    /**
     * Offset from the cabin door to the first candidate porch spot. placePorch then steps along +X
     * in 16-block strides, so a door at (0,64,0) tries (96,96,0), (112,96,0), and so on up to
     * (208,96,0).
     */
    private static final BlockPos PORCH_SHIFT = new BlockPos(96, 32, 0);

    /**
     * Static-only helper; never instantiated.
     */
    private TardisVestibuleDoorway() {}

    // -------------------------------------------------------------------------
    // Transitions (TardisDoorwayApi)
    // -------------------------------------------------------------------------

    public static ApiResult<Void> setMode(MinecraftServer server, UUID tardisId, DoorwayMode mode) {
        // The record is read from the overworld's saved data, and an unknown id returns notFound
        // before any other check runs.
        TardisData data = TardisSavedData.get(server.overworld()).get(tardisId).orElse(null);
        if (data == null) return ApiResult.notFound();
        // The current mode is derived only from the tuckedDoorway flag; every state other than
        // tucked counts as MAIN.
        DoorwayMode from = data.tuckedDoorway() ? DoorwayMode.TUCKED : DoorwayMode.MAIN;
        // A request for the current mode succeeds without checks. For TUCKED it still re-runs
        // ensure with no trigger player, so a missing porch or missing hops are rebuilt.
        if (from == mode) {
            if (mode == DoorwayMode.TUCKED) ensure(server, data, null);
            return ApiResult.ok();
        }
        // Refusals are checked in a fixed order: occupied, then flying, then policies. Each
        // returns invalid with a short reason code and leaves the data unchanged.
        if (TardisDoorwayApi.anyPlayerInsideInterior(server, data)) {
            return ApiResult.invalid("occupied");
        }
        if (data.isFlying()) {
            return ApiResult.invalid("flying");
        }
        TardisHandle handle = TardisApi.wrap(server, data);
        // Every registered policy must approve. Null entries are skipped, and the first refusal
        // ends the loop.
        for (DoorwayModePolicy policy : TardisExtensions.DOORWAY_POLICIES.extensions()) {
            if (policy != null && !policy.allowChange(server, handle, from, mode)) {
                return ApiResult.invalid("denied");
            }
        }
        // Every mode other than TUCKED goes to disable.
        if (mode == DoorwayMode.TUCKED) return enable(server, data);
        return disable(server, data);
    }

    // -------------------------------------------------------------------------
    // Internal build
    // -------------------------------------------------------------------------

    /** Idempotent: porch placed, platform filled, vestibule hops linked. */
    public static void ensure(MinecraftServer server, TardisData data, @Nullable ServerPlayer trigger) {
        // Returns silently when the doorway is not tucked, so callers may invoke this on any
        // TARDIS.
        if (server == null || data == null || !data.tuckedDoorway()) return;
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null || data.interiorDoorPos() == null) return;
        // If no porch can be placed or reused, nothing else is built and the data is not marked
        // dirty.
        if (!placePorch(interior, data)) return;
        // The order matters. The platform, hops and door sync all read tuckedExteriorPos, which
        // placePorch sets. linkOpenEntry runs last, once the vestibule side exists.
        ensurePlatform(interior, data);
        markCabin(interior, data, true);
        ensureVestibuleHops(interior, data);
        syncPorchDoors(interior, data);
        linkOpenEntry(server, data, trigger);
        // Marks the saved data dirty so that a porch position written by placePorch is persisted.
        TardisSavedData.get(server.overworld()).setDirty();
    }

    /**
     * Mirror the flight-entity, world exterior or cabin panel state onto the porch exterior visual.
     */
    public static void syncPorchDoors(ServerLevel level, TardisData data) {
        // No-op unless tucked with a recorded porch position.
        if (data == null || !data.tuckedDoorway() || data.tuckedExteriorPos() == null) return;
        // The given level is used only to reach the server. The interior level is looked up again,
        // so callers may pass any server level.
        if (level.getServer() == null) return;
        ServerLevel interior = level.getServer().getLevel(data.interiorDimension());
        if (interior == null) return;
        BlockPos porchPos = data.tuckedExteriorPos();
        BlockState porch = interior.getBlockState(porchPos);
        // Returns without change if the porch block was removed or replaced.
        if (!(porch.getBlock() instanceof TardisExteriorBlock)) return;

        // Both leaves default to closed. They stay closed if the chosen source block is missing.
        boolean openLeft = false;
        boolean openRight = false;
        ServerLevel exterior = data.exteriorDimension() == null ? null
                : level.getServer().getLevel(data.exteriorDimension());
        // Sources are tried in priority order: the flying entity, then the placed world exterior,
        // then the cabin door. The cabin is consulted only when the exterior level or exterior
        // position is null. If the world block is not an exterior block, the porch is closed and
        // the cabin is not used.
        var piloted = exterior == null ? null : RealWorldFlight.find(exterior, data.id());
        if (piloted != null) {
            openLeft = piloted.isOpenLeft();
            openRight = piloted.isOpenRight();
        } else if (exterior != null && data.exteriorPos() != null) {
            BlockState world = exterior.getBlockState(data.exteriorPos());
            if (world.getBlock() instanceof TardisExteriorBlock) {
                openLeft = world.getValue(TardisExteriorBlock.OPEN_LEFT);
                openRight = world.getValue(TardisExteriorBlock.OPEN_RIGHT);
            }
        } else if (data.interiorDoorPos() != null) {
            BlockState cabin = interior.getBlockState(data.interiorDoorPos());
            if (cabin.getBlock() instanceof TardisInteriorDoorBlock) {
                openLeft = cabin.getValue(TardisInteriorDoorBlock.OPEN_LEFT);
                openRight = cabin.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
            }
        }

        boolean wasLeft = porch.getValue(TardisExteriorBlock.OPEN_LEFT);
        boolean wasRight = porch.getValue(TardisExteriorBlock.OPEN_RIGHT);
        // An unchanged state returns early, with no block update and no sound.
        if (wasLeft == openLeft && wasRight == openRight) return;

        BlockState next = porch
                .setValue(TardisExteriorBlock.OPEN_LEFT, openLeft)
                .setValue(TardisExteriorBlock.OPEN_RIGHT, openRight);
        // Flag 3 notifies neighbours and sends the change to clients.
        interior.setBlock(porchPos, next, 3);

        // One leaf can open while the other closes, for example left open→closed and right
        // closed→open. In that case both sounds play.
        boolean opened = (openLeft && !wasLeft) || (openRight && !wasRight);
        boolean closed = (!openLeft && wasLeft) || (!openRight && wasRight);
        if (opened) TardisExteriorBlockEntity.playDoorSound(interior, porchPos, true, data);
        if (closed) TardisExteriorBlockEntity.playDoorSound(interior, porchPos, false, data);
    }

    /** Player toggled the doors from the porch — sync exterior, cabin door and porch. */
    public static net.minecraft.world.InteractionResult toggleFromPorch(MinecraftServer server,
                                                                        TardisData data,
                                                                        net.minecraft.world.entity.player.Player player) {
        // Without hit or aim data the picked leaf resolves to null, which the full overload treats
        // as BOTH.
        return toggleFromPorch(server, data, player, null, null, null, null);
    }

    /** Click-aware overload — hit/facing route proxy clicks to the same main-panel picker. */
    public static net.minecraft.world.InteractionResult toggleFromPorch(
            MinecraftServer server,
            TardisData data,
            net.minecraft.world.entity.player.Player player,
            @Nullable net.minecraft.world.phys.BlockHitResult hit,
            @Nullable BlockPos aimPos,
            @Nullable Direction aimFacing,
            @Nullable TardisDoorPicker.Layout layout) {
        // Sealed doors swallow the click. The repair hint is shown only while the hull is
        // repairing and a player is present.
        if (data.doorsSealed(server)) {
            if (data.hull().repairing && player != null) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("gallifreys_legacy.hull.repair.doors"),
                        true);
            }
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        ServerLevel interior = server.getLevel(data.interiorDimension());
        // PASS lets other handlers act when the interior level or cabin door is missing.
        if (interior == null || data.interiorDoorPos() == null) return net.minecraft.world.InteractionResult.PASS;
        BlockPos doorPos = data.interiorDoorPos();
        BlockState door = interior.getBlockState(doorPos);
        if (!(door.getBlock() instanceof TardisInteriorDoorBlock)) return net.minecraft.world.InteractionResult.PASS;
        // The cabin door block entity is needed later to arm swing animations.
        if (!(interior.getBlockEntity(doorPos) instanceof TardisInteriorDoorBlockEntity doorBe)) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        // A non-null denial from the key check stops the toggle and is shown on the action bar.
        net.minecraft.network.chat.Component denial = KeyAuth.entryDenial(player, data);
        if (denial != null) {
            player.displayClientMessage(denial, true);
            return net.minecraft.world.InteractionResult.CONSUME;
        }

        // Which leaves exist depends on the exterior type. A single-leaf shell reports only one
        // side present.
        TardisExteriorShapes.DoorLeafPresence leaves =
                TardisExteriorShapes.doorLeafPresence(data.exteriorType());
        // The starting state comes from the cabin door but is overridden by the porch when one
        // exists, since the porch is the block being clicked.
        boolean openLeft = door.getValue(TardisInteriorDoorBlock.OPEN_LEFT);
        boolean openRight = door.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
        if (data.tuckedExteriorPos() != null) {
            BlockState porch = interior.getBlockState(data.tuckedExteriorPos());
            if (porch.getBlock() instanceof TardisExteriorBlock) {
                openLeft = porch.getValue(TardisExteriorBlock.OPEN_LEFT);
                openRight = porch.getValue(TardisExteriorBlock.OPEN_RIGHT);
            }
        }

        TardisDoorPicker.Pick pick = pickClickedLeaf(interior, data, hit, aimPos, aimFacing, leaves);
        // A null pick (no aim data) is treated as clicking both leaves.
        boolean both = pick == null || pick == TardisDoorPicker.Pick.BOTH;
        boolean isLeftBone = !both && pick == TardisDoorPicker.Pick.LEFT;
        // With a layout, the visual side is mapped to the block property that backs it. isLeftBone
        // is true only when that property is OPEN_LEFT, so the visual left may drive OPEN_RIGHT.
        if (!both && layout != null) {
            BooleanProperty bone = TardisDoorPicker.toProperty(
                    pick == TardisDoorPicker.Pick.LEFT
                            ? TardisDoorPicker.DoorSide.LEFT
                            : TardisDoorPicker.DoorSide.RIGHT,
                    layout);
            isLeftBone = bone == TardisExteriorBlock.OPEN_LEFT;
        }

        // For both leaves, the click opens only when both are closed; any open leaf makes it close
        // everything. Example: left open and right closed with a BOTH click gives opening=false.
        // For a single leaf, that leaf's state is inverted.
        boolean opening = both
                ? (!openLeft && !openRight)
                : (isLeftBone ? !openLeft : !openRight);

        // visualLeft comes from the raw pick, so leafApi reports the visual side while isLeftBone
        // drives the block properties.
        boolean visualLeft = pick == TardisDoorPicker.Pick.LEFT;

        DoorLeaf leafApi = both ? DoorLeaf.BOTH : (visualLeft ? DoorLeaf.LEFT : DoorLeaf.RIGHT);

        TardisDoorPicker.DoorSide clickedSide = null;
        if (!both) {
            // Clicking a leaf the exterior type does not have is consumed with no effect.
            if ((isLeftBone && !leaves.left()) || (!isLeftBone && !leaves.right())) {
                return net.minecraft.world.InteractionResult.CONSUME;
            }
            // Converts the property side back to a visual side using the exterior block's layout,
            // because swing state and cooldowns are keyed by visual side.
            clickedSide = TardisDoorPicker.visualSideOfBone(isLeftBone, TardisExteriorBlock.DOOR_LAYOUT);
            // A leaf still swinging on the porch or the world exterior rejects the click with a
            // reject sound at the cabin door.
            if (!porchLeafIdle(interior, data, exteriorOf(server, data), clickedSide)) {
                TardisExteriorBlockEntity.playRejectClick(interior, doorPos, data);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
        } else if ((leaves.left() && !porchLeafIdle(interior, data, exteriorOf(server, data),
                    TardisDoorPicker.DoorSide.LEFT))
                || (leaves.right() && !porchLeafIdle(interior, data, exteriorOf(server, data),
                    TardisDoorPicker.DoorSide.RIGHT))) {
            TardisExteriorBlockEntity.playRejectClick(interior, doorPos, data);
            return net.minecraft.world.InteractionResult.CONSUME;
        }

        // The portal API gate can veto the toggle (empty result: consume, nothing changed) or
        // replace the opening direction.
        java.util.Optional<Boolean> gated =
                com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.gateDoorToggle(
                        server, data.id(), leafApi, opening);
        if (gated.isEmpty()) return net.minecraft.world.InteractionResult.CONSUME;
        opening = gated.get();

        // Cooldowns are consumed only after every check has passed and the gate has allowed the
        // toggle.
        if (both) {
            if (leaves.left()) {
                consumePorchLeaf(interior, data, exteriorOf(server, data), TardisDoorPicker.DoorSide.LEFT);
            }
            if (leaves.right()) {
                consumePorchLeaf(interior, data, exteriorOf(server, data), TardisDoorPicker.DoorSide.RIGHT);
            }
        } else if (clickedSide != null) {
            consumePorchLeaf(interior, data, exteriorOf(server, data), clickedSide);
        }

        ServerLevel exterior = exteriorOf(server, data);
        var piloted = exterior == null ? null : RealWorldFlight.find(exterior, data.id());
        // A negative exteriorFacing means no stored facing, so the cabin door's facing is used.
        // These defaults are overwritten below when a flight entity or world exterior is found.
        net.minecraft.core.Direction facing = data.exteriorFacing() >= 0
                ? net.minecraft.core.Direction.from2DDataValue(data.exteriorFacing())
                : data.interiorDoorFacing();
        boolean diagonal = data.exteriorDiagonal();
        BlockPos at = data.exteriorPos();
        // A flying entity takes precedence over the placed block. For both leaves, an absent leaf
        // is forced closed. The shell collision cache is invalidated after the open flags change,
        // and facing, diagonal and position are taken from the entity.
        if (piloted != null) {
            if (both) {
                piloted.setOpenLeft(opening && leaves.left());
                piloted.setOpenRight(opening && leaves.right());
            } else if (isLeftBone) {
                piloted.setOpenLeft(opening);
            } else {
                piloted.setOpenRight(opening);
            }
            piloted.invalidateShellCollisionCache();
            facing = net.minecraft.core.Direction.from2DDataValue(piloted.getFacing());
            diagonal = piloted.isDiagonal();
            at = piloted.fallDoorPos();
        } else if (exterior != null && data.exteriorPos() != null) {
            BlockState world = exterior.getBlockState(data.exteriorPos());
            if (world.getBlock() instanceof TardisExteriorBlock) {
                BlockState next = both
                        ? TardisExteriorShapes.applyDoorOpenBoth(world, opening, leaves)
                        : TardisExteriorShapes.applyDoorOpenLeaf(world, isLeftBone, opening, leaves);
                exterior.setBlock(data.exteriorPos(), next, 3);
                facing = world.getValue(TardisExteriorBlock.FACING);
                diagonal = world.getValue(TardisExteriorBlock.DIAGONAL);
            }
        }

        // The cabin door is always updated, whether or not any exterior was found.
        BlockState interiorNext = both
                ? TardisExteriorShapes.applyDoorOpenBoth(door, opening, leaves)
                : TardisExteriorShapes.applyDoorOpenLeaf(door, isLeftBone, opening, leaves);
        interior.setBlock(doorPos, interiorNext, 3);

        // Arms the cabin door's swing animation for each changed leaf that exists.
        if (both) {
            if (leaves.left()) {
                doorBe.armSwing(TardisDoorPicker.DoorSide.LEFT);
            }
            if (leaves.right()) {
                doorBe.armSwing(TardisDoorPicker.DoorSide.RIGHT);
            }
        } else {
            doorBe.armSwing(TardisDoorPicker.visualSideOfBone(isLeftBone, TardisInteriorDoorBlock.DOOR_LAYOUT));
        }

        // The sound always plays at the cabin door, and also at the exterior when its level and
        // position are known.
        TardisExteriorBlockEntity.playDoorSound(interior, doorPos, opening, data);
        if (exterior != null && at != null) {
            TardisExteriorBlockEntity.playDoorSound(exterior, at, opening, data);
        }

        // Only a server player is passed on as the trigger for portal linking.
        net.minecraft.server.level.ServerPlayer trigger = player instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
        // The portal manager is told about each leaf change at the exterior position, which is the
        // flight entity's door position while flying. It is skipped when that position is unknown.
        if (exterior != null && at != null) {
            if (both) {
                if (leaves.left()) {
                    com.garnelia.gallifreyslegacy.portal.TardisPortalManager.onDoorLeafChanged(
                            exterior, at, facing, diagonal, interior, data,
                            com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.LEFT,
                            opening && leaves.left(), trigger);
                }
                if (leaves.right()) {
                    com.garnelia.gallifreyslegacy.portal.TardisPortalManager.onDoorLeafChanged(
                            exterior, at, facing, diagonal, interior, data,
                            com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.RIGHT,
                            opening && leaves.right(), trigger);
                }
            } else {
                com.garnelia.gallifreyslegacy.portal.TardisPortalManager.onDoorLeafChanged(
                        exterior, at, facing, diagonal, interior, data,
                        isLeftBone
                                ? com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.LEFT
                                : com.garnelia.gallifreyslegacy.portal.TardisPortalManager.DoorLeaf.RIGHT,
                        opening, trigger);
            }
        }

        // The porch is resynced last, so it mirrors the flight entity, world exterior or cabin
        // state just written.
        syncPorchDoors(interior, data);

        // Listeners are notified only after every world change, with the gated direction.
        com.garnelia.gallifreyslegacy.api.portal.TardisPortalApi.notifyDoorToggled(
                server, data.id(), leafApi, opening);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Nullable
    private static ServerLevel exteriorOf(MinecraftServer server, TardisData data) {
        // Null when no exterior dimension is recorded or that level is not loaded.
        return data.exteriorDimension() == null
                ? null
                : server.getLevel(data.exteriorDimension());
    }

    /**
     * Recover visual left/right/both from the proxy hit — same panel-space picker used on
     * the real exterior ({@link TardisDoorPicker}).
     */
    @Nullable
    private static TardisDoorPicker.Pick pickClickedLeaf(
            ServerLevel interior,
            TardisData data,
            @Nullable net.minecraft.world.phys.BlockHitResult hit,
            @Nullable BlockPos aimPos,
            @Nullable net.minecraft.core.Direction aimFacing,
            TardisExteriorShapes.DoorLeafPresence leaves) {
        // Returns null (treated as BOTH) unless a hit, an aim position and a facing are all
        // supplied.
        if (hit == null || aimPos == null || aimFacing == null) return null;

        // The picker measures the hit relative to this centre, which is the block centre unless
        // the aimed block is an exterior.
        net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(aimPos);
        net.minecraft.world.phys.BlockHitResult pickHit = hit;
        BlockState aimState = interior.getBlockState(aimPos);
        // For a diagonal shell, the hit is rotated into the cardinal frame and the centre moved to
        // the shell centre. A cardinal shell with a nonzero grid offset only shifts the centre.
        if (aimState.getBlock() instanceof TardisExteriorBlock) {
            com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset.Offset grid =
                    TardisExteriorBlock.gridOffset(aimState);
            boolean diagonal = aimState.getValue(TardisExteriorBlock.DIAGONAL);
            if (diagonal) {
                center = TardisExteriorGridOffset.shellCenter(aimPos, aimFacing, true, grid);
                net.minecraft.world.phys.Vec3 local = TardisExteriorShapes.cardinalizeDiagonalHit(
                        hit.getLocation(), aimPos, aimFacing, grid);
                pickHit = new net.minecraft.world.phys.BlockHitResult(
                        local, hit.getDirection(), hit.getBlockPos(), hit.isInside());
            } else if (!grid.isZero()) {
                center = TardisExteriorGridOffset.shellCenter(aimPos, aimFacing, false, grid);
            }
        }

        // The seam offset and narrower leaf width depend on exterior type and facing, so uneven
        // leaves split at the right point.
        TardisExteriorShapes.DoorSeam seam =
                TardisExteriorShapes.doorSeam(data.exteriorType(), aimFacing);
        TardisDoorPicker.Pick pick = TardisDoorPicker.pick(
                center, pickHit, aimFacing, seam.offset(), seam.narrowerLeafWidth());
        // Adjusts the raw pick against the leaves that actually exist.
        return TardisDoorPicker.resolvePick(pick, leaves);
    }

    private static boolean porchLeafIdle(
            ServerLevel interior,
            TardisData data,
            @Nullable ServerLevel exterior,
            TardisDoorPicker.DoorSide side) {
        // Busy if the porch panel on this side is swinging.
        if (data.tuckedExteriorPos() != null
                && interior.getBlockEntity(data.tuckedExteriorPos()) instanceof TardisExteriorBlockEntity porch
                && porch.isPanelSwinging(side)) {
            return false;
        }
        // When the world exterior is known, its panel must also be idle. A missing block entity
        // there, or no exterior at all, counts as idle.
        if (exterior != null && data.exteriorPos() != null) {
            if (!(exterior.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity world)) {
                return true;
            }
            return !world.isPanelSwinging(side);
        }
        return true;
    }

    private static void consumePorchLeaf(
            ServerLevel interior,
            TardisData data,
            @Nullable ServerLevel exterior,
            TardisDoorPicker.DoorSide side) {
        // Consumes the side's cooldown on both the porch and the world exterior so they stay in
        // step. The result of each attempt is ignored.
        if (data.tuckedExteriorPos() != null
                && interior.getBlockEntity(data.tuckedExteriorPos()) instanceof TardisExteriorBlockEntity porch) {
            porch.tryConsumeDoorCooldown(side);
        }
        if (exterior != null && data.exteriorPos() != null
                && exterior.getBlockEntity(data.exteriorPos()) instanceof TardisExteriorBlockEntity world) {
            world.tryConsumeDoorCooldown(side);
        }
    }

    /** Exterior type changed mid-tuck — rebuild porch and hops for the new silhouette. */
    public static void onExteriorChanged(MinecraftServer server, TardisData data) {
        // Only tucked doorways have a porch to rebuild.
        if (!data.tuckedDoorway()) return;
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null || data.tuckedExteriorPos() == null) return;
        BlockPos pos = data.tuckedExteriorPos();
        // Updates the porch's exterior type, then rebuilds its proxy blocks for the porch's facing
        // with diagonal false, matching how placePorch sets them.
        if (interior.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) {
            be.applySyncedExteriorType(data.exteriorType());
            BlockState state = interior.getBlockState(pos);
            if (state.getBlock() instanceof TardisExteriorBlock) {
                com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock.rebuildProxies(
                        interior, pos, state.getValue(TardisExteriorBlock.FACING), false, data.exteriorType());
            }
        }
        // Hops are always discarded here but re-linked only when the portal manager is available,
        // and even when the porch block entity is missing.
        clearVestibuleHops(interior, data);
        ensureVestibuleHops(interior, data);
    }

    // -------------------------------------------------------------------------
    // Enable / disable
    // -------------------------------------------------------------------------

    private static ApiResult<Void> enable(MinecraftServer server, TardisData data) {
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (interior == null || data.interiorDoorPos() == null) {
            // Fails before changing any state if the interior or cabin door is unknown.
            return ApiResult.invalid("no_door");
        }
        // The flag is set first because ensure returns early unless tucked. It is rolled back if
        // no porch can be placed.
        data.setTuckedDoorway(true);
        if (!placePorch(interior, data)) {
            data.setTuckedDoorway(false);
            return ApiResult.invalid("no_porch");
        }
        // Drop the exterior's direct door portals while tucked.
        ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
        if (exterior != null) {
            // Removes the exterior's direct portal for every leaf, so entry goes through the
            // porch.
            for (TardisPortalManager.DoorLeaf leaf : TardisPortalManager.DoorLeaf.values()) {
                TardisPortalManager.removeDoorLeaf(exterior, interior, data, leaf);
            }
        }
        // ensure builds the platform, hops and door sync, and relinks the exterior if a door is
        // open.
        ensure(server, data, null);
        TardisSavedData.get(server.overworld()).setDirty();
        return ApiResult.ok();
    }

    private static ApiResult<Void> disable(MinecraftServer server, TardisData data) {
        ServerLevel interior = server.getLevel(data.interiorDimension());
        ServerLevel exterior = data.exteriorDimension() == null ? null : server.getLevel(data.exteriorDimension());
        if (interior != null) {
            // Removes old hop portals and the porch, clears the cabin flag, and restores the cabin
            // door's untucked proxies when its state has a facing.
            TardisPortalManager.removeLegacyTuckedHopPortals(server, data);
            if (data.tuckedExteriorPos() != null) {
                com.garnelia.gallifreyslegacy.portal.TardisVestibulePurge.removePorch(interior, data.tuckedExteriorPos());
            }
            markCabin(interior, data, false);
            if (data.interiorDoorPos() != null
                    && interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity door
                    && interior.getBlockState(data.interiorDoorPos()).hasProperty(TardisInteriorDoorBlock.FACING)) {
                door.ensureUntuckedProxies(interior,
                        interior.getBlockState(data.interiorDoorPos()).getValue(TardisInteriorDoorBlock.FACING));
            }
        }
        // The flag is cleared even if the interior level is unavailable.
        data.setTuckedDoorway(false);
        TardisSavedData.get(server.overworld()).setDirty();
        // Restores the direct exterior-to-interior link only for a placed world exterior with a
        // door open. A flying entity is not relinked here.
        if (exterior != null && interior != null && data.exteriorPos() != null) {
            BlockState world = exterior.getBlockState(data.exteriorPos());
            if (world.getBlock() instanceof TardisExteriorBlock && TardisExteriorBlock.anyDoorOpen(world)) {
                TardisPortalManager.linkExteriorAndInterior(
                        exterior, data.exteriorPos(),
                        world.getValue(TardisExteriorBlock.FACING),
                        world.getValue(TardisExteriorBlock.DIAGONAL),
                        interior, data, null);
            }
        }
        return ApiResult.ok();
    }

    // -------------------------------------------------------------------------
    // World helpers
    // -------------------------------------------------------------------------

    private static boolean placePorch(ServerLevel interior, TardisData data) {
        // An existing porch is reused only if its block entity is a vestibule for this same TARDIS
        // id.
        BlockPos existing = data.tuckedExteriorPos();
        if (existing != null
                && interior.getBlockEntity(existing) instanceof TardisExteriorBlockEntity be
                && be.isVestibule() && data.id().equals(be.tardisId())) {
            return true;
        }
        // Faces the porch like the cabin door, with SOUTH when that facing is unknown. The
        // interior door position must be non-null; both callers check this.
        Direction facing = data.interiorDoorFacing() != null ? data.interiorDoorFacing() : Direction.SOUTH;
        BlockPos door = data.interiorDoorPos();
        BlockPos spot = null;
        // Tries up to 8 spots and takes the first that is air or replaceable. If none qualify, no
        // porch is placed.
        for (int i = 0; i < 8; i++) {
            BlockPos tryPos = door.offset(PORCH_SHIFT).offset(i * 16, 0, 0);
            BlockState there = interior.getBlockState(tryPos);
            if (there.canBeReplaced() || there.isAir()) {
                spot = tryPos;
                break;
            }
        }
        if (spot == null) return false;

        // The porch starts with the cabin door's open state, both closed if the cabin block is not
        // a door.
        boolean openLeft = false;
        boolean openRight = false;
        BlockState cabin = interior.getBlockState(door);
        if (cabin.getBlock() instanceof TardisInteriorDoorBlock) {
            openLeft = cabin.getValue(TardisInteriorDoorBlock.OPEN_LEFT);
            openRight = cabin.getValue(TardisInteriorDoorBlock.OPEN_RIGHT);
        }

        // Lamps are lit from the TARDIS data, and the porch is never diagonal.
        BlockState state = ModBlocks.TARDIS_EXTERIOR.get().defaultBlockState()
                .setValue(TardisExteriorBlock.FACING, facing)
                .setValue(TardisExteriorBlock.DIAGONAL, false)
                .setValue(TardisExteriorBlock.OPEN_LEFT, openLeft)
                .setValue(TardisExteriorBlock.OPEN_RIGHT, openRight)
                .setValue(TardisExteriorBlock.POWERED, TardisExteriorBlockEntity.lampsShouldLight(data));
        interior.setBlock(spot, state, 3);
        // The porch position is recorded only once its block entity is configured. If the block
        // entity is missing, the block is removed and placement fails.
        if (interior.getBlockEntity(spot) instanceof TardisExteriorBlockEntity placed) {
            placed.setVestibule(true);
            placed.setTardisId(data.id());
            placed.applySyncedExteriorType(data.exteriorType());
            placed.setSyncedInteriorDoorPos(door);
            placed.setChanged();
            com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock.placeProxies(
                    interior, spot, facing, false, data.exteriorType());
            data.setTuckedExteriorPos(spot);
        } else {
            interior.removeBlock(spot, false);
            return false;
        }
        return true;
    }

    private static void ensurePlatform(ServerLevel interior, TardisData data) {
        BlockPos doorPos = data.tuckedExteriorPos();
        if (doorPos == null) return;
        BlockState state = interior.getBlockState(doorPos);
        if (!(state.getBlock() instanceof TardisExteriorBlock)) return;
        // Slot perpendicular offsets run along the clockwise side of the facing. Example: facing
        // NORTH gives side EAST, so a slot with perp 1 and depth 0 puts a barrier under the cell
        // one block east of the porch.
        Direction facing = state.getValue(TardisExteriorBlock.FACING);
        Direction side = facing.getClockWise();
        // A barrier goes under the porch block itself, then under each ground-level slot (yOffset
        // 0) of the shell.
        placeBarrierIfAir(interior, doorPos.below());
        for (TardisExteriorShapes.SlotKey slot : TardisExteriorShapes.requiredSlots(data.exteriorType())) {
            if (slot.yOffset() != 0) continue;
            BlockPos cell = doorPos.relative(side, slot.perpOffset()).relative(facing, slot.depthOffset());
            placeBarrierIfAir(interior, cell.below());
        }
    }

    private static void placeBarrierIfAir(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only air or replaceable blocks are overwritten, so an existing floor is kept.
        if (state.isAir() || state.canBeReplaced()) {
            level.setBlock(pos, Blocks.BARRIER.defaultBlockState(), 3);
        }
    }

    private static void ensureVestibuleHops(ServerLevel interior, TardisData data) {
        // Nothing is built while the portal manager is unavailable.
        if (!TardisPortalManager.isAvailable()) return;
        BlockPos porch = data.tuckedExteriorPos();
        // Portals near both ends are reindexed first, then old tagged hops are discarded, then a
        // fresh vestibule link is made.
        if (porch != null) TardisPortalManager.reindexPortalsNear(interior, porch);
        if (data.interiorDoorPos() != null) TardisPortalManager.reindexPortalsNear(interior, data.interiorDoorPos());
        clearVestibuleHops(interior, data);
        TardisVestibulePortals.linkVestibule(interior, data);
    }

    private static void clearVestibuleHops(ServerLevel interior, TardisData data) {
        // Discards the shared vestibule tag plus one per-leaf tag for each DoorLeaf value.
        discardVestibuleTag(interior, data, TardisPortalManager.Bridge.portalVestibuleTag(data.id()));
        for (TardisPortalManager.DoorLeaf leaf : TardisPortalManager.DoorLeaf.values()) {
            discardVestibuleTag(interior, data, TardisPortalManager.Bridge.portalVestibuleLeafTag(data.id(), leaf));
        }
    }

    private static void discardVestibuleTag(ServerLevel interior, TardisData data, String tag) {
        // Searches near both the cabin door and the porch, since hop portals sit at both ends.
        if (data.interiorDoorPos() != null) {
            TardisPortalManager.discardTaggedNear(interior, data.interiorDoorPos(), tag);
        }
        if (data.tuckedExteriorPos() != null) {
            TardisPortalManager.discardTaggedNear(interior, data.tuckedExteriorPos(), tag);
        }
    }

    private static void linkOpenEntry(MinecraftServer server, TardisData data, @Nullable ServerPlayer trigger) {
        // Requires a recorded exterior position, even while a flight entity is active.
        if (data.exteriorDimension() == null || data.exteriorPos() == null) return;
        ServerLevel exterior = server.getLevel(data.exteriorDimension());
        ServerLevel interior = server.getLevel(data.interiorDimension());
        if (exterior == null || interior == null) return;
        var piloted = RealWorldFlight.find(exterior, data.id());
        if (piloted != null) {
            // A flying entity is linked only when a leaf is open, using its door position and
            // facing, and the placed block is not checked.
            if (!piloted.isOpenLeft() && !piloted.isOpenRight()) return;
            TardisPortalManager.linkExteriorAndInterior(
                    exterior, piloted.fallDoorPos(),
                    net.minecraft.core.Direction.from2DDataValue(piloted.getFacing()),
                    piloted.isDiagonal(), interior, data, trigger);
            return;
        }
        BlockState world = exterior.getBlockState(data.exteriorPos());
        // Otherwise a placed exterior with any door open is linked to the interior.
        if (world.getBlock() instanceof TardisExteriorBlock && TardisExteriorBlock.anyDoorOpen(world)) {
            TardisPortalManager.linkExteriorAndInterior(
                    exterior, data.exteriorPos(),
                    world.getValue(TardisExteriorBlock.FACING),
                    world.getValue(TardisExteriorBlock.DIAGONAL),
                    interior, data, trigger);
        }
    }

    private static void markCabin(ServerLevel interior, TardisData data, boolean tucked) {
        if (data.interiorDoorPos() == null) return;
        // The tucked flag lives on the cabin door's block entity; nothing changes if that block
        // entity is absent.
        if (interior.getBlockEntity(data.interiorDoorPos()) instanceof TardisInteriorDoorBlockEntity door) {
            door.setTuckedDoorway(tucked);
        }
    }
}
