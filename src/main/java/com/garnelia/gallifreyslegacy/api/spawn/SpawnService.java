/*
 * Keeps an older instance-style entry point alive by sending every call, with its arguments
 * unchanged, to the matching static method of TardisSpawnApi. It holds no state. Because the
 * constructor is private, INSTANCE is the only instance. The two overloads of each method differ
 * only in which checks the delegate runs.
 */
package com.garnelia.gallifreyslegacy.api.spawn;

import com.garnelia.gallifreyslegacy.api.ApiResult;
import com.garnelia.gallifreyslegacy.api.TardisHandle;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Deprecated facade preserved for downstream source compatibility. Delegates to {@link
 * TardisSpawnApi}.
 */
@Deprecated(forRemoval = true)
public final class SpawnService {

  /**
   * Single shared instance: the private constructor stops any other from being made.
   */
  public static final SpawnService INSTANCE = new SpawnService();

  private SpawnService() {}

  /**
   * Without a force argument the delegate passes force as false, so clearance and support checks
   * always run.
   */
  public ApiResult<TardisHandle> placeExterior(
      ServerLevel level,
      BlockPos pos,
      Direction facing,
      boolean diagonal,
      ServerPlayer placer,
      @Nullable ResourceLocation exteriorType) {
    return TardisSpawnApi.placeExterior(level, pos, facing, diagonal, placer, exteriorType);
  }

  public ApiResult<TardisHandle> placeExterior(
      ServerLevel level,
      BlockPos pos,
      Direction facing,
      boolean diagonal,
      ServerPlayer placer,
      @Nullable ResourceLocation exteriorType,
      boolean force) {
    // With force true, the delegate requires operator permission level 2 before skipping the
    // clearance and support checks.
    return TardisSpawnApi.placeExterior(
        level, pos, facing, diagonal, placer, exteriorType, force);
  }

  public ApiResult<Void> removeExterior(
      MinecraftServer server, UUID tardisId, @Nullable ServerPlayer actor) {
    // The delegate rejects a null actor, and any actor who is neither the owner nor an operator,
    // before removing anything.
    return TardisSpawnApi.removeExterior(server, tardisId, actor);
  }

  public ApiResult<Void> removeExterior(MinecraftServer server, UUID tardisId) {
    // Performs no permission check at all. Callers must decide for themselves whether removal is
    // allowed.
    return TardisSpawnApi.removeExterior(server, tardisId);
  }
}
