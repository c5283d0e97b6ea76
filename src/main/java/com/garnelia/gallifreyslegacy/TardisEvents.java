/*
 * Connects NeoForge game events to the TARDIS systems. It registers commands and content reload
 * listeners, and routes player clicks on shells, doorways, door panels and consoles to their
 * handlers. It shields doorway and shell blocks from breaking, replacement and explosions, and
 * turns explosions and projectile hits into hull damage or hostility responses. It pulls players
 * out of the void below an interior, runs each subsystem's per-tick work in a fixed order, and
 * releases runtime state when the world closes. TARDIS records are always read from
 * TardisSavedData on the overworld, by id, by interior dimension, or by scanning all of them.
 */
package com.garnelia.gallifreyslegacy;

import com.garnelia.gallifreyslegacy.api.console.TardisConsoleApi;
import com.garnelia.gallifreyslegacy.api.event.TardisDestroyedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisExteriorChangedEvent;
import com.garnelia.gallifreyslegacy.api.event.TardisInteriorRebuiltEvent;
import com.garnelia.gallifreyslegacy.block.TardisConsoleBlock;
import com.garnelia.gallifreyslegacy.block.TardisConsoleProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.chronology.ChronologyEngine;
import com.garnelia.gallifreyslegacy.chronology.ChronologySessionManager;
import com.garnelia.gallifreyslegacy.command.TardisCommands;
import com.garnelia.gallifreyslegacy.compat.TardisModCompatibility;
import com.garnelia.gallifreyslegacy.console.ConsoleMonitor;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleClick;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlEntity;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleControlHandler;
import com.garnelia.gallifreyslegacy.console.physical.ConsoleSequenceActions;
import com.garnelia.gallifreyslegacy.console.physical.ControlSequenceEngine;
import com.garnelia.gallifreyslegacy.content.CloisterBell;
import com.garnelia.gallifreyslegacy.content.TardisContentLoader;
import com.garnelia.gallifreyslegacy.content.defaults.DefaultInteriorBootstrap;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.dimension.TardisDimensionHelper;
import com.garnelia.gallifreyslegacy.flight.FastReturnScheduler;
import com.garnelia.gallifreyslegacy.flight.TardisFlightManager;
import com.garnelia.gallifreyslegacy.hull.HullStrike;
import com.garnelia.gallifreyslegacy.hull.TardisBlast;
import com.garnelia.gallifreyslegacy.hull.TardisHull;
import com.garnelia.gallifreyslegacy.integration.ImmersivePortalsIntegration;
import com.garnelia.gallifreyslegacy.item.KeyRefresher;
import com.garnelia.gallifreyslegacy.model.TardisExteriorGridOffset;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.model.TardisGeoResources;
import com.garnelia.gallifreyslegacy.network.CrosshairDoorPayload;
import com.garnelia.gallifreyslegacy.portal.PortalExitUnstick;
import com.garnelia.gallifreyslegacy.portal.ScannerViews;
import com.garnelia.gallifreyslegacy.portal.TardisPortalManager;
import com.garnelia.gallifreyslegacy.portal.TardisVestibulePurge;
import com.garnelia.gallifreyslegacy.power.ArtronSubsystemTicker;
import com.garnelia.gallifreyslegacy.registry.DatapackCatalogs;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TardisEvents {
    /**
     * Makes the shutdown release run once per server run. It is reset to false when the server
     * starts, and both server stopping and the last player leaving an integrated server can
     * trigger the release.
     */
    private static final AtomicBoolean SHUTDOWN_RELEASED = new AtomicBoolean(false);

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Command registration fires again whenever the dispatcher is rebuilt, so commands are
        // re-registered each time.
        TardisCommands.register(event.getDispatcher());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        // Only the client's main-hand pass continues, so one empty-air click sends at most one
        // toggle request.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getLevel().isClientSide()) return;
        if (!TardisInteriorDoorBlock.playerWantsCrosshairDoorToggle(event.getEntity())) return;
        // The event is posted only on the client, so the server is asked to toggle the door.
        PacketDistributor.sendToServer(CrosshairDoorPayload.INSTANCE);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockState clicked = level.getBlockState(event.getPos());
        // When the clicked block is itself a shell, door proxy or interior door, that block's own
        // use logic applies, so the through-portal route below is skipped.
        boolean directShellClick = clicked.getBlock() instanceof TardisExteriorBlock
                || clicked.getBlock() instanceof TardisDoorProxyBlock
                || clicked.getBlock() instanceof TardisInteriorDoorBlock;

        // The crosshair and portal routes run only on the server for the main hand, and the client
        // moves straight on to the later checks.
        if (event.getHand() == InteractionHand.MAIN_HAND && !level.isClientSide()) {
            if (TardisInteriorDoorBlock.playerWantsCrosshairDoorToggle(event.getEntity())) {
                // The exterior door is tried before the interior doorway, so when the crosshair
                // could reach both, the exterior door wins.
                var exterior = TardisExteriorBlock.tryUseExteriorDoorFromCrosshair(level, event.getEntity());
                if (exterior.consumesAction()) {
                    event.setCanceled(true);
                    event.setCancellationResult(exterior);
                    return;
                }
                var crosshair = TardisInteriorDoorBlock.tryUseDoorwayFromCrosshair(level, event.getEntity());
                if (crosshair.consumesAction()) {
                    event.setCanceled(true);
                    event.setCancellationResult(crosshair);
                    return;
                }
            }
            // The portal route runs unless the look is aimed at an interior traverse portal. If
            // the look is aimed at a door-toggle portal, the route runs anyway.
            if (!directShellClick && (!TardisPortalManager.playerLookTargetsInteriorTraversePortal(level, event.getEntity())
                    || TardisPortalManager.playerLookTargetsDoorTogglePortal(event.getEntity()))) {
                var throughPortal = TardisInteriorDoorBlock.tryUseMainDoorwayThroughPortal(level, event.getEntity());
                if (throughPortal.consumesAction()) {
                    event.setCanceled(true);
                    event.setCancellationResult(throughPortal);
                    return;
                }
            }
        }
        // A trapdoor on a cell that a shell rests on is refused on both sides and for either hand,
        // because this check comes before the main-hand filter.
        if (clicked.getBlock() instanceof TrapDoorBlock
                && TardisExteriorShapes.tardisRestsOnGroundCell(level, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // Off-hand clicks and clicks on shell or door blocks go no further, because those blocks
        // handle their own use.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (clicked.getBlock() instanceof TardisExteriorBlock) return;

        if (clicked.getBlock() instanceof TardisDoorProxyBlock
                || clicked.getBlock() instanceof TardisInteriorDoorBlock) {
            return;
        }

        // Panel forwarding is tried on both sides, but it only consumes on the server (see
        // forwardInteriorDoorClick), so on the client it always falls through.
        InteractionResult interior = forwardInteriorDoorClick(level, event.getPos(), event.getEntity());
        if (interior.consumesAction()) {
            event.setCanceled(true);
            event.setCancellationResult(interior);
            return;
        }

        // The lifted-shell search is server-only. A null result means no lifted shell's panels
        // were hit and is treated like a pass.
        if (level.isClientSide) return;
        InteractionResult result = forwardLiftedDoorClick(level, event.getPos(), event.getEntity());
        if (result != null && result.consumesAction()) {
            event.setCanceled(true);
            event.setCancellationResult(result);
        }
    }

    // Forwards a click on a block below a lifted shell to that shell's door panels.
    private static InteractionResult forwardLiftedDoorClick(Level level, BlockPos clickedPos, Player player) {
        // Scans the 3x3 cells one block above the clicked block and stops at the first lifted
        // shell whose door panels the player's look hits. For example, a click at (10,64,10)
        // checks (9..11, 65, 9..11), with x as the outer loop.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos doorPos = clickedPos.offset(dx, 1, dz);
                BlockState doorState = level.getBlockState(doorPos);
                if (!(doorState.getBlock() instanceof TardisExteriorBlock)) continue;
                if (!(level.getBlockEntity(doorPos) instanceof TardisExteriorBlockEntity be)) continue;
                // Vestibule shells are skipped. A lift of zero or less means the shell sits in its
                // own cell, where its block already receives clicks.
                if (be.isVestibule()) continue;
                double lift = be.renderLift();
                if (lift <= 0) continue;
                Direction facing = doorState.getValue(TardisExteriorBlock.FACING);
                boolean diagonal = doorState.getValue(TardisExteriorBlock.DIAGONAL);
                TardisExteriorGridOffset.Offset grid = TardisExteriorBlock.gridOffset(doorState);
                // A grid-offset, non-diagonal shell is tested against its whole footprint. Every
                // other shell is tested against its panels with no extra offset, with the diagonal
                // flag passed through.
                BlockHitResult hit = !grid.isZero() && !diagonal
                        ? TardisExteriorShapes.clipDoorPanelsFootprint(
                                be.exteriorType(), facing, doorPos, player, lift, grid, false)
                        : TardisExteriorShapes.clipDoorPanels(
                                be.exteriorType(), facing, 0, 0, 0, player, doorPos, lift, grid, diagonal);
                if (hit != null) {
                    // The hit is handed to the shell's block entity as if the player had clicked
                    // the door block itself.
                    return be.onUse(doorState, level, doorPos, player, hit);
                }
            }
        }
        return null;
    }

    /**
     * Returns PASS when no door panel is hit near the clicked block, and always on the client, so
     * only the server acts. The server calls the door's onUse with the located panel hit.
     */
    private static InteractionResult forwardInteriorDoorClick(Level level, BlockPos clickedPos, Player player) {
        TardisInteriorDoorBlock.PanelHitTarget target =
                TardisInteriorDoorBlock.findPanelHitNearClick(level, clickedPos, player);
        if (target == null) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.PASS;
        BlockState doorState = level.getBlockState(target.doorPos());
        return target.be().onUse(doorState, level, target.doorPos(), player, target.hit());
    }

    @SubscribeEvent
    public void onPlaceClippingBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof BlockItem blockItem)) return;
        Level level = event.getLevel();
        Direction face = event.getFace();
        if (face == null) return;
        BlockPos clicked = event.getPos();
        // Placing on the top face of a shell block is left to the normal rules.
        if (face == Direction.UP && TardisExteriorShapes.isExteriorShellBlock(level, clicked)) return;
        // Works out the target cell the way placement does: a replaceable block, or a phantom door
        // proxy, is replaced in place; otherwise the block goes into the neighbour on the clicked
        // face.
        BlockPos placePos = replaceableForPlacement(level, clicked) ? clicked : clicked.relative(face);
        // Only exterior doors within 6 blocks of the target cell are considered for the clearance
        // test.
        var doors = TardisExteriorShapes.collectNearbyExteriorDoors(level, placePos, 6);
        // When there is vertical clearance above the nearby shell, the placement is allowed.
        if (TardisExteriorShapes.hasVerticalClearanceAboveShell(level, placePos, doors)) return;
        // The item's default state is used here because the final placed state is not known yet.
        if (clipsLiftedShell(level, placePos, blockItem.getBlock().defaultBlockState())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide) return;
        if (clipsLiftedShell(level, event.getPos(), event.getPlacedBlock())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (TardisInteriorDoorBlock.isIndestructibleDoorwayPart(event.getLevel(), event.getPos(), event.getState())) {
            event.setCanceled(true);
            return;
        }

        if (event.getLevel() instanceof ServerLevel shellLevel) {
            TardisData shell = shellData(shellLevel, event.getPos());
            // The break is cancelled only when respondToHostility reports that it handled the
            // hostile act.
            if (shell != null && ConsoleSequenceActions.respondToHostility(shellLevel.getServer(), shell, event.getPlayer())) {
                event.setCanceled(true);
                return;
            }
        }

        Player player = event.getPlayer();
        if (player == null) return;
        if (!(event.getLevel() instanceof Level breakLevel)) return;
        // A player in the same dimension keeps normal breaking of exterior blocks, apart from the
        // hostility check above.
        if (player.level().dimension().equals(breakLevel.dimension())) return;

        BlockState state = event.getState();
        if (state.getBlock() instanceof TardisExteriorBlock
                || TardisInteriorDoorBlock.isIndestructibleDoorwayPart(breakLevel, event.getPos(), state)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onBlockReplace(BlockEvent.EntityPlaceEvent event) {
        // The snapshot holds the block being overwritten, so a placement into a doorway-part cell
        // is refused even though that part was never broken.
        BlockState existing = event.getBlockSnapshot().getState();
        if (TardisInteriorDoorBlock.isIndestructibleDoorwayPart(event.getLevel(), event.getPos(), existing)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onAttackPortalEntity(AttackEntityEvent event) {
        if (event.getTarget() instanceof ConsoleControlEntity control) {
            if (event.getEntity() instanceof ServerPlayer sp && !sp.level().isClientSide()) {
                boolean sneak = sp.isShiftKeyDown() || sp.isCrouching();
                ConsoleClick click = sneak ? ConsoleClick.SNEAK_SECONDARY : ConsoleClick.SECONDARY;
                ConsoleControlHandler.handle(sp, control, click);
            }
            event.setCanceled(true);
            return;
        }
        if (TardisPortalManager.isTardisPortalEntity(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Falls off linearly to zero at twice the radius and scales by 7 per block of diameter. For
     * radius 4 (diameter 8): distance 2 gives (1 - 0.25) * 8 * 7 = 42, and distance 8 or more
     * gives 0. A radius of zero or less returns 0 before any division by the diameter.
     */
    private static float blastDamage(float radius, double distance) {
        if (radius <= 0f) return 0f;
        float diameter = radius * 2f;
        if (distance > diameter) return 0f;
        return (float) ((1.0 - (distance / diameter)) * diameter * 7.0);
    }

    private static TardisData exteriorData(ServerLevel level, BlockPos pos) {
        // Gives null for a missing block entity, a vestibule exterior, an exterior with no id, or
        // an id that has no saved record.
        if (!(level.getBlockEntity(pos) instanceof TardisExteriorBlockEntity be) || be.isVestibule()) return null;
        UUID id = be.tardisId();
        if (id == null) return null;
        return TardisSavedData.get(level.getServer().overworld()).get(id).orElse(null);
    }

    private static TardisData shellData(ServerLevel level, BlockPos pos) {
        // Tries the clicked block as an exterior first. Otherwise, for a door proxy, it tries the
        // exterior door that owns the proxy.
        TardisData direct = exteriorData(level, pos);
        if (direct != null) return direct;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof TardisDoorProxyBlock)) return null;
        return exteriorData(level, TardisDoorProxyBlock.ownerDoorPos(pos, state));
    }

    @SubscribeEvent
    public void onExplosionStart(ExplosionEvent.Start event) {
        if (TardisBlast.isOwn()) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        MinecraftServer server = sl.getServer();
        if (server == null) return;
        // The centre is rounded to its containing block, so the distance is measured between block
        // positions.
        BlockPos center = BlockPos.containing(event.getExplosion().center());
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        for (TardisData data : saved.all().values()) {
            BlockPos shell = data.exteriorPos();
            if (shell == null || data.exteriorDimension() == null) continue;
            if (!data.exteriorDimension().equals(sl.dimension())) continue;
            float raw = blastDamage(event.getExplosion().radius(), Math.sqrt(shell.distSqr(center)));
            if (raw <= 0f) continue;
            TardisHull.damage(server, data, raw, TardisHull.Hit.BLAST, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLeftClickConsole(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        BlockPos console = TardisConsoleProxyBlock.consoleOf(event.getLevel(), event.getPos());
        if (console == null) return;
        event.setCanceled(true);
        if (event.getLevel().isClientSide()) return;
        TardisConsoleBlock.punchConsole(event.getLevel(), console, event.getEntity(), event.getPos().getCenter());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLeftClickShell(PlayerInteractEvent.LeftClickBlock event) {
        // Server-only. Hitting a shell or door proxy is cancelled when the hostility response
        // takes it up.
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        TardisData shell = shellData(sl, event.getPos());
        if (shell == null) return;
        if (ConsoleSequenceActions.respondToHostility(sl.getServer(), shell, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onProjectileHit(ProjectileImpactEvent event) {
        // The impact point can fall in a different block from the reported one, so when the
        // reported block is not a shell, the block containing the exact hit location is tried.
        if (!(event.getProjectile().level() instanceof ServerLevel sl)) return;
        if (!(event.getRayTraceResult() instanceof BlockHitResult hit)) return;
        TardisData shell = shellData(sl, hit.getBlockPos());
        if (shell == null) shell = shellData(sl, BlockPos.containing(hit.getLocation()));
        if (shell == null) return;
        // The attacker is null when the projectile's owner is not a player, and the hostility call
        // receives it that way.
        Player attacker = event.getProjectile().getOwner() instanceof Player p ? p : null;
        Projectile projectile = event.getProjectile();
        // The damage amount and hit kind both come from HullStrike for this projectile and are
        // passed on with the hostility response. The impact is cancelled only if that response
        // handles it.
        float raw = HullStrike.projectileAmount(projectile);
        TardisHull.Hit strike = HullStrike.ofProjectile(projectile);
        if (ConsoleSequenceActions.respondToHostility(sl.getServer(), shell, attacker, raw, strike)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onExplosionBlockBreak(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(pos -> {
            BlockState state = event.getLevel().getBlockState(pos);
            return TardisInteriorDoorBlock.isIndestructibleDoorwayPart(event.getLevel(), pos, state);
        });

        if (TardisBlast.isOwn()) return;
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        MinecraftServer server = sl.getServer();
        if (server == null) return;
        BlockPos explosion = BlockPos.containing(event.getExplosion().center());
        TardisSavedData saved = TardisSavedData.get(server.overworld());
        for (TardisData data : saved.all().values()) {
            // An explosion inside a TARDIS interior damages that hull as INTERIOR, measured from
            // the interior door.
            if (data.interiorDimension() != null
                    && data.interiorDimension().equals(sl.dimension())
                    && data.interiorDoorPos() != null) {
                float raw = blastDamage(event.getExplosion().radius(),
                        Math.sqrt(data.interiorDoorPos().distSqr(explosion)));
                if (raw > 0f) TardisHull.damage(server, data, raw, TardisHull.Hit.INTERIOR, false);
            }
            // The shell checks below apply only to TARDISes with an exterior position in the
            // explosion's dimension.
            if (data.exteriorDimension() == null || data.exteriorPos() == null) continue;
            boolean outside = data.exteriorDimension().equals(sl.dimension());
            BlockPos shell = data.exteriorPos();
            // With shields up, and when shieldsBlockExplosion agrees, all blocks and entities
            // strictly closer than 12 blocks to the shell are removed from the explosion's lists.
            if (outside && TardisHull.shieldsUp(data) && ConsoleSequenceActions.shieldsBlockExplosion(data, explosion, shell)) {
                event.getAffectedBlocks().removeIf(p -> p.closerThan(shell, 12));
                event.getAffectedEntities().removeIf(e -> e.blockPosition().closerThan(shell, 12));
            }
            // A shell with console HADS enabled escapes when the explosion is strictly within 8
            // blocks of it.
            if (outside && data.consoleHads() && shell.closerThan(explosion, 8)) {
                ConsoleSequenceActions.hadsEscape(server, data);
            }
        }
    }

    @SubscribeEvent
    public void onPortalEntityRemoved(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || TardisPortalManager.isAllowingPortalRemoval()) return;
        var entity = event.getEntity();
        if (!TardisPortalManager.isTardisPortalEntity(entity)) return;
        String tag = TardisPortalManager.portalTagOf(entity);
        UUID tardisId = tag == null ? null : TardisPortalManager.tardisIdFromPortalTag(tag);
        if (tardisId == null) return;
        MinecraftServer server = event.getLevel().getServer();
        if (server == null) return;
        // The relink is queued on the server thread instead of running inside the removal. If the
        // record has gone by then, nothing happens.
        server.execute(() -> TardisSavedData.get(server.overworld()).get(tardisId)
                .ifPresent(data -> TardisPortalManager.relinkPortalsForTardis(server, data, null)));
    }

    private static boolean clipsLiftedShell(Level level, BlockPos pos, BlockState placed) {
        return TardisExteriorShapes.placementClipsTardisShell(level, pos, placed);
    }

    private static boolean replaceableForPlacement(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks that can be replaced are overwritten in place. A phantom door proxy is treated
        // the same way.
        if (state.canBeReplaced()) return true;
        return TardisDoorProxyBlock.isPhantomProxy(level, pos, state);
    }

    @Deprecated
    private static double shellLiftAbove(Level level, BlockPos abovePos) {
        return TardisExteriorShapes.shellLiftAt(level, abovePos);
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.getServer() == null) return;
        TardisSavedData saved = TardisSavedData.get(player.getServer().overworld());
        UUID current = player.getData(ModAttachments.OWNED_TARDIS);
        // EMPTY_UUID marks no owned TARDIS. A stored id with no saved record is reset to it, while
        // valid ids are kept.
        if (!current.equals(ModAttachments.EMPTY_UUID) && saved.get(current).isEmpty()) {
            player.setData(ModAttachments.OWNED_TARDIS, ModAttachments.EMPTY_UUID);
        }
        // Delivers a HADS report for every TARDIS the player owns, by scanning all records.
        for (TardisData owned : saved.all().values()) {
            if (player.getUUID().equals(owned.owner())) {
                ConsoleSequenceActions.deliverHadsReport(player.getServer(), owned);
            }
        }
        ImmersivePortalsIntegration.syncPlayerDimensions(player);
        rescueIfInInteriorVoid(player);
        TardisModCompatibility.logServerJoin(player);
        DevRuntimeHints.onPlayerJoin(player);
        TardisPortalManager.relinkOpenPortalsForPlayer(player);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Checks every 10 of the player's own ticks instead of every tick.
        if (player.tickCount % 10 != 0) return;
        rescueIfInInteriorVoid(player);
    }

    private static void rescueIfInInteriorVoid(ServerPlayer player) {
        // Acts only in an interior dimension, and only once the player is below the level's
        // minimum build height.
        ServerLevel level = player.serverLevel();
        if (!TardisDimensionHelper.isInteriorDimension(level.dimension())) return;
        if (player.getY() >= level.getMinBuildHeight()) return;

        TardisData data = TardisSavedData.get(player.getServer().overworld())
                .byInteriorDimension(level.dimension()).orElse(null);
        double voidY = player.getY();
        BlockPos door = data != null ? data.interiorDoorPos() : null;
        // With no record or no interior door, the player is lifted to one block above the minimum
        // build height at the same x and z. A minimum of -64, for example, gives y = -63.
        if (door == null) {
            player.teleportTo(player.getX(), level.getMinBuildHeight() + 1.0, player.getZ());
            // Clearing velocity and fall distance stops the fall from continuing and prevents fall
            // damage on arrival.
            player.setDeltaMovement(0, 0, 0);
            player.fallDistance = 0f;
            TardisMod.LOGGER.warn(
                    "Moved {} out of TARDIS void at y={} (no interior door; clamped to min build height)",
                    player.getGameProfile().getName(),
                    String.format("%.1f", voidY));
            return;
        }

        Direction facing = data.interiorDoorFacing();
        // Places the player 1.5 blocks from the door centre along its facing, into the cabin.
        // Example: a door at z=10 facing south (stepZ +1) gives z = 10 + 0.5 + 1.5 = 12.
        double x = door.getX() + 0.5 + facing.getStepX() * 1.5;
        // The player is placed at the door block's own y, not above it.
        double y = door.getY();
        double z = door.getZ() + 0.5 + facing.getStepZ() * 1.5;
        player.teleportTo(x, y, z);
        player.setDeltaMovement(0, 0, 0);
        player.fallDistance = 0f;
        TardisMod.LOGGER.warn(
                "Moved {} out of TARDIS void at y={} to interior door {}",
                player.getGameProfile().getName(),
                String.format("%.1f", voidY),
                door);
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ImmersivePortalsIntegration.syncWorldStateForInterior(player, event.getTo());
        TardisSavedData.get(player.server.overworld()).byInteriorDimension(event.getTo())
                .ifPresent(data -> TardisPortalManager.refreshAfterPortalHop(player, data));
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        DatapackCatalogs.bind(event.getServer());
        ScannerViews.tickResync(event.getServer());
        TardisPortalManager.tickScheduledCloses(event.getServer());
        TardisPortalManager.tickScheduledOpens(event.getServer());
        // Deferred chunk-ticket work is flushed after scheduled portal closes and opens, and again
        // after doorway chunk pins, so each step's ticket changes are applied within the same
        // tick.
        TardisPortalManager.flushDeferredChunkTicketWork();
        TardisPortalManager.tickDoorwayChunkPins(event.getServer());
        TardisPortalManager.flushDeferredChunkTicketWork();
        // Stuck-player correction only runs in levels that have live portals.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            if (TardisPortalManager.hasLivePortals(level)) {
                PortalExitUnstick.unstickNearPortals(level);
            }
        }
        TardisDimensionHelper.tickScheduledDeletes(event.getServer());
        TardisFlightManager.tick(event.getServer());
        TardisHull.tick(event.getServer());
        ImmersivePortalsIntegration.tickWorldStateResync(event.getServer());
        FastReturnScheduler.tick(event.getServer());
        ChronologyEngine.onServerTick(event.getServer());
        ArtronSubsystemTicker.tick(event.getServer());
        CloisterBell.tick(event.getServer());
        ConsoleMonitor.serverTick(event.getServer());
        ControlSequenceEngine.tick(event.getServer());
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        // The listener receives the registry access of the reload in progress.
        event.addListener(TardisContentLoader.createReloadListener(event.getRegistryAccess()));
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        SHUTDOWN_RELEASED.set(false);
        TardisModCompatibility.logStartupCompat();
        ImmersivePortalsIntegration.resetShutdownState();
        TardisGeoResources.setServerResourceManager(event.getServer().getResourceManager());
        DefaultInteriorBootstrap.ensure(event.getServer());
        TardisContentLoader.scanWorldFolder(event.getServer());
        ChronologyEngine.onServerStarted(event.getServer());
        MinecraftServer server = event.getServer();
        // Runs the vestibule purge for every saved TARDIS once content and chronology are set up.
        TardisSavedData.get(server.overworld()).all().values()
                .forEach(data -> TardisVestibulePurge.purgeTardis(server, data));
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        releaseRuntimeStateForShutdown(event.getServer());
    }

    static void releaseRuntimeStateForShutdown(MinecraftServer server) {
        // Only the first caller after a start does the work; later calls return at once.
        if (!SHUTDOWN_RELEASED.compareAndSet(false, true)) return;
        try {
            TardisMod.LOGGER.info("Releasing TARDIS runtime state before world save");
            // Portal, deletion, forced-chunk, chunk-tracking, flight, fast-return and chronology
            // state are released in this order before the world is saved.
            TardisPortalManager.prepareForShutdown(server);
            TardisDimensionHelper.cancelPendingDeletesForShutdown();
            TardisFlightManager.releaseAllForcedChunks(server);
            TardisFlightManager.releaseAllFallingShellForcedChunks(server);
            ImmersivePortalsIntegration.releaseChunkTrackingForShutdown(server);
            TardisFlightManager.clearRuntimeState();
            FastReturnScheduler.clearAll();
            ChronologyEngine.onServerStopping(server);
        } catch (Throwable t) {
            TardisMod.LOGGER.warn("Failed releasing TARDIS runtime state on shutdown: {}", t.getMessage(), t);
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Drops the resource manager that was set when the server started.
        TardisGeoResources.setServerResourceManager(null);
        TardisConsoleApi.resetCycles();
    }

    @SubscribeEvent
    public void onTardisDestroyed(TardisDestroyedEvent event) {
        KeyRefresher.markDestroyedFor(event.getServer(), event.getTardis().id());
        TardisCommands.clearFastReturnCooldown(event.getTardis().id());
        TardisFlightManager.onTardisDestroyed(event.getTardis().id());
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ConsoleMonitor.markClosed(player.getUUID());
        TardisPortalManager.releaseChunkLoadersForPlayer(player.server, player);
        ImmersivePortalsIntegration.releasePlayerChunkTracking(player);
        ChronologySessionManager.byParticipant(player.getUUID())
                .ifPresent(session -> session.removeParticipant(player.getUUID()));
        // On an integrated server, when the leaving player is the last one (the <= 1 test counts
        // them), runtime state is released early. The later stopping event then finds the flag
        // already set.
        if (!player.server.isDedicatedServer() && player.server.getPlayerList().getPlayerCount() <= 1) {
            releaseRuntimeStateForShutdown(player.server);
        }
    }

    @SubscribeEvent
    public void onTardisExteriorChanged(TardisExteriorChangedEvent event) {
        TardisSavedData saved = TardisSavedData.get(event.getServer().overworld());
        saved.get(event.getTardis().id()).ifPresent(data ->
                TardisPortalManager.refreshPortalsIfLinked(event.getServer(), data));
    }

    @SubscribeEvent
    public void onTardisInteriorRebuilt(TardisInteriorRebuiltEvent event) {
        TardisSavedData saved = TardisSavedData.get(event.getServer().overworld());
        saved.get(event.getTardis().id()).ifPresent(data ->
                TardisPortalManager.refreshPortalsIfLinked(event.getServer(), data));
    }
}
