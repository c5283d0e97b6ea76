package com.garnelia.gallifreyslegacy.api.spi;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Lets downstream mods veto key behavior without forking. Any extension returning {@code false}
 * vetoes.
 *
 * <p>Each method has a permissive default so implementations (including lambdas) only override what
 * they forbid.
 */
public interface KeyUsePolicy {

  /** May {@code player} bind the {@code unboundKey} to {@code tardisId}? */
  default boolean allowBind(Player player, UUID tardisId, ItemStack unboundKey) {
    // Each default permits, so a policy overriding one method never vetoes the others.
    return true;
  }

  /** May {@code actor} mint {@code mintedKey} granting access to {@code tardisId}? */
  default boolean allowMint(Player actor, UUID tardisId, ItemStack mintedKey) {
    return true;
  }

  /**
   * May {@code player} enter the TARDIS while it is locked? {@code credentialStack} is the
   * credential offered, or {@code null} if none.
   */
  default boolean allowEnterWhileLocked(Player player, UUID tardisId, @Nullable ItemStack credentialStack) {
    // credentialStack is null when nothing is offered. Overrides must check for null before using
    // it.
    return true;
  }

  /** May {@code player} lock/unlock a tardis using this credential? */
  default boolean allowLockToggle(Player player, UUID tardisId, ItemStack credentialStack) {
    return true;
  }
}
