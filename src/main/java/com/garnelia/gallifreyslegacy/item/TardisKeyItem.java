/*
 * Implements the key item that ties an item stack to one TARDIS, opens its doors and toggles its
 * lock, and keeps a display snapshot on the stack for tooltips. Two data components carry the
 * state: KEY_CREDENTIAL holds identity, lock generation and serial, and KEY_LINK holds the cached
 * names, location, lock state and the destroyed, stale and revoked flags. Right-clicking in air
 * while sneaking binds an unbound key to the player's owned TARDIS, and clicking a door binds,
 * locks or forwards the use to the door. TARDIS records are read from the saved data on the
 * overworld. Stacks pass through KeyMigration.migrateIfNeeded before their components are read.
 */
package com.garnelia.gallifreyslegacy.item;

import com.garnelia.gallifreyslegacy.access.IssuedKey;
import com.garnelia.gallifreyslegacy.access.KeyAuth;
import com.garnelia.gallifreyslegacy.access.KeyCredential;
import com.garnelia.gallifreyslegacy.access.KeyLink;
import com.garnelia.gallifreyslegacy.access.KeyMaterial;
import com.garnelia.gallifreyslegacy.access.KeyMigration;
import com.garnelia.gallifreyslegacy.access.KeySerials;
import com.garnelia.gallifreyslegacy.api.TardisApi;
import com.garnelia.gallifreyslegacy.api.access.KeyRole;
import com.garnelia.gallifreyslegacy.api.access.KeyValidity;
import com.garnelia.gallifreyslegacy.api.access.TardisAccessApi;
import com.garnelia.gallifreyslegacy.api.spi.KeyUsePolicy;
import com.garnelia.gallifreyslegacy.api.spi.TardisExtensions;
import com.garnelia.gallifreyslegacy.block.TardisDoorProxyBlock;
import com.garnelia.gallifreyslegacy.block.TardisExteriorBlock;
import com.garnelia.gallifreyslegacy.block.TardisInteriorDoorBlock;
import com.garnelia.gallifreyslegacy.blockentity.TardisExteriorBlockEntity;
import com.garnelia.gallifreyslegacy.blockentity.TardisInteriorDoorBlockEntity;
import com.garnelia.gallifreyslegacy.client.renderer.TardisKeyRenderer;
import com.garnelia.gallifreyslegacy.data.TardisData;
import com.garnelia.gallifreyslegacy.data.TardisSavedData;
import com.garnelia.gallifreyslegacy.item.craft.KeyWaxRecipe;
import com.garnelia.gallifreyslegacy.model.TardisExteriorShapes;
import com.garnelia.gallifreyslegacy.registry.ModAttachments;
import com.garnelia.gallifreyslegacy.registry.ModDataComponents;
import com.garnelia.gallifreyslegacy.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib-animated item with no controllers, drawn by a lazily created TardisKeyRenderer; the
 * remaining methods either handle player interaction or are static helpers that read and rewrite
 * the key's two components.
 */
public class TardisKeyItem extends Item implements GeoItem {
   /**
    * Per-item animation cache that GeckoLib reads back through getAnimatableInstanceCache.
    */
   private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

   public TardisKeyItem(Properties properties) {
      super(properties);
   }

   /**
    * Replays the equip animation only on a slot change or an item-type change, so rewriting a held
    * key's components in place, as refreshSnapshot does, does not make the hand bob.
    */
   public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
      return slotChanged || oldStack.getItem() != newStack.getItem();
   }

   /**
    * Registers no animation controllers.
    */
   public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
   }

   public AnimatableInstanceCache getAnimatableInstanceCache() {
      return this.cache;
   }

   /**
    * The renderer is built on first request and then reused by the same provider.
    */
   public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
      consumer.accept(new GeoRenderProvider() {
         private BlockEntityWithoutLevelRenderer renderer;

         public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
            if (this.renderer == null) {
               this.renderer = new TardisKeyRenderer();
            }
            return this.renderer;
         }
      });
   }

   /**
    * Use in air: on the server, a non-sneaking use first tries waxing with the other hand's stack,
    * and a sneaking use binds an unbound key to the player's owned TARDIS; a bound key passes.
    */
   public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.getItemInHand(hand);
      // Migrating before waxing means KeyWaxRecipe and the later credential read both see the
      // current component layout.
      KeyMigration.migrateIfNeeded(stack);
      // The client reports success without acting; the server decides the real outcome.
      if (level.isClientSide) {
         return InteractionResultHolder.success(stack);
      }
      if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
         // Picks the hand not holding the key, e.g. the key in MAIN_HAND makes the off-hand stack
         // the wax candidate.
         ItemStack offhand = player.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
         // Waxing is tried only when not sneaking, leaving sneak-use free for binding.
         if (!sp.isShiftKeyDown() && KeyWaxRecipe.wax(sp, stack, offhand)) {
            return InteractionResultHolder.success(stack);
         }

         if (!sp.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
         }
      
         UUID boundId = readTardisId(stack);
         // With no credential, the player's OWNED_TARDIS attachment is the bind target; it equals
         // EMPTY_UUID when the player owns none, which fails with a message.
         if (boundId == null) {
            UUID owned = player.getData(ModAttachments.OWNED_TARDIS);
            if (owned.equals(ModAttachments.EMPTY_UUID)) {
               message(sp, "gallifreys_legacy.message.key.no_owned_tardis", ChatFormatting.RED);
               return InteractionResultHolder.fail(stack);
            }
            return this.bindFromInventoryFlow(sp, sl, stack, owned, hand);
         }
         // An already-bound key does nothing on sneak-use in air; lock toggling needs a door click
         // in useOn.
         return InteractionResultHolder.pass(stack);
      }
      return InteractionResultHolder.pass(stack);
   }

   /**
    * Door click: resolves the clicked block to an exterior or interior door block entity, binds an
    * unbound key on an exterior, then for a matching key either toggles the lock (sneaking) or
    * forwards the click to the door.
    */
   public InteractionResult useOn(UseOnContext ctx) {
      Level level = ctx.getLevel();
      Player player = ctx.getPlayer();
      // Clicks without a player pass.
      if (player == null) {
         return InteractionResult.PASS;
      }
      if (level.isClientSide) {
         return InteractionResult.SUCCESS;
      }
      if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
         ItemStack stack = ctx.getItemInHand();
         KeyMigration.migrateIfNeeded(stack);
         // Same other-hand choice as in use, so waxing also works when clicking a block.
         ItemStack offhand = sp.getItemInHand(ctx.getHand() == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
         if (!sp.isShiftKeyDown() && KeyWaxRecipe.wax(sp, stack, offhand)) {
            return InteractionResult.SUCCESS;
         }
         BlockPos pos = ctx.getClickedPos();
         // useTarget and effectiveHit start as the clicked block and raw hit, and are replaced
         // below when the click resolves through a proxy or neighbor.
         BlockPos useTarget = pos;
         BlockEntity be = sl.getBlockEntity(pos);
         BlockHitResult effectiveHit = new BlockHitResult(ctx.getClickLocation(), ctx.getClickedFace(), ctx.getClickedPos(), ctx.isInside());
         // When the clicked block has no door block entity, a proxy block maps to its owner door's
         // position, and any other block is tried as a thin neighbor that hides an interior door
         // panel from the player; if neither resolves, be stays as is and the click passes below.
         if (!(be instanceof TardisExteriorBlockEntity) && !(be instanceof TardisInteriorDoorBlockEntity)) {
            if (sl.getBlockState(pos).getBlock() instanceof TardisDoorProxyBlock) {
               useTarget = TardisDoorProxyBlock.ownerDoorPos(pos, sl.getBlockState(pos));
               be = sl.getBlockEntity(useTarget);
            } else {
               var proxyResolved = TardisInteriorDoorBlock.findPanelHitThroughNeighbor(sl, pos, sp);
               if (proxyResolved != null) {
                  useTarget = proxyResolved.doorPos();
                  be = proxyResolved.be();
                  effectiveHit = proxyResolved.hit();
               }
            }
         }
         UUID targetedId;
         boolean targetedInterior;
         // A door block entity whose tardisId is null is treated like any other block and passes.
         if (be instanceof TardisExteriorBlockEntity extBe && extBe.tardisId() != null) {
            targetedId = extBe.tardisId();
            targetedInterior = false;
         } else if (be instanceof TardisInteriorDoorBlockEntity intBe && intBe.tardisId() != null) {
            targetedId = intBe.tardisId();
            targetedInterior = true;
         } else {
            return InteractionResult.PASS;
         }
         UUID boundId = readTardisId(stack);
         if (boundId == null) {
            // Unbound keys bind only on an exterior; clicking an interior door with one passes.
            if (targetedInterior) {
               return InteractionResult.PASS;
            }
            return this.bindToTargeted(sp, sl, stack, targetedId, ctx.getHand());
         }
         // A key bound to a different TARDIS passes, so the block's own interaction can run.
         if (!boundId.equals(targetedId)) {
            return InteractionResult.PASS;
         }
         // TARDIS records live in the overworld's saved data whatever dimension the click is in.
         TardisData data = TardisSavedData.get(sl.getServer().overworld()).get(targetedId).orElse(null);
         if (data == null) {
            message(sp, "gallifreys_legacy.message.key.tardis_missing", ChatFormatting.RED);
            // CONSUME ends the click here without falling through to other handling.
            return InteractionResult.CONSUME;
         }
         // The panel test uses the originally clicked position with the resolved hit, so clicks on
         // the shell outside the door panel are swallowed with no effect.
         if (!hitDoorPanel(sl, pos, sp, effectiveHit)) {
            return InteractionResult.CONSUME;
         }
         // Refreshing first lets a serial resync on the credential land before KeyAuth checks the
         // key inside toggleLockFlow.
         if (sp.isShiftKeyDown()) {
            refreshSnapshot(stack, data, sl.getServer());
            // Flags the inventory as changed after the stack's components were rewritten.
            sp.getInventory().setChanged();
            this.toggleLockFlow(sp, sl, stack, data);
            return InteractionResult.SUCCESS;
         }
         // A plain click refreshes the snapshot, then hands the click to the door's own onUse at
         // the resolved position, so a matching key acts like a hand on the door and returns the
         // door's result.
         refreshSnapshot(stack, data, sl.getServer());
         sp.getInventory().setChanged();
         if (targetedInterior) {
            return ((TardisInteriorDoorBlockEntity) be).onUse(sl.getBlockState(useTarget), level, useTarget, player, effectiveHit);
         }
         return ((TardisExteriorBlockEntity) be).onUse(sl.getBlockState(useTarget), level, useTarget, player, effectiveHit);
      }
      return InteractionResult.PASS;
   }

   /**
    * Dispatches on the block class at the clicked position to that block's panel test; a thin
    * permeable neighbor counts only if a panel is found through it, and every other block is a
    * miss.
    */
   private static boolean hitDoorPanel(ServerLevel sl, BlockPos targetedPos, ServerPlayer player, BlockHitResult hit) {
      BlockState s = sl.getBlockState(targetedPos);
      if ((Object) s.getBlock() instanceof TardisExteriorBlock) {
         return TardisExteriorBlock.isDoorPanelHit(s, sl, targetedPos, player, hit);
      }
      if ((Object) s.getBlock() instanceof TardisInteriorDoorBlock) {
         return TardisInteriorDoorBlock.isDoorPanelHit(s, sl, targetedPos, player, hit);
      }
      if (s.getBlock() instanceof TardisDoorProxyBlock) {
         return TardisDoorProxyBlock.isDoorPanelHit(s, sl, targetedPos, player, hit);
      }
      if (TardisExteriorShapes.isThinPermeableNeighbor(s)) {
         return TardisInteriorDoorBlock.findPanelHitThroughNeighbor(sl, targetedPos, player) != null;
      }
      return false;
   }

   /**
    * Binds from the inventory: the player must own the TARDIS or have permission level 2, and
    * every registered KeyUsePolicy must allow it (the first denial stops). A MASTER key is then
    * minted through TardisAccessApi and replaces the held stack.
    */
   private InteractionResultHolder<ItemStack> bindFromInventoryFlow(ServerPlayer sp, ServerLevel sl, ItemStack stack, UUID targetId, InteractionHand hand) {
      TardisData data = TardisSavedData.get(sl.getServer().overworld()).get(targetId).orElse(null);
      if (data == null) {
         message(sp, "gallifreys_legacy.message.key.tardis_missing", ChatFormatting.RED);
         return InteractionResultHolder.fail(stack);
      }
      // Example: a non-owner with permission level 2 passes this check; a non-owner without it
      // fails.
      if (!sp.getUUID().equals(data.owner()) && !sp.hasPermissions(2)) {
         message(sp, "gallifreys_legacy.message.key.bind_not_owner", ChatFormatting.RED);
         return InteractionResultHolder.fail(stack);
      }
      for (KeyUsePolicy policy : TardisExtensions.KEY_USE_POLICIES.extensions()) {
         if (!policy.allowBind(sp, data.id(), stack)) {
            message(sp, "gallifreys_legacy.message.key.bind_denied", ChatFormatting.RED);
            return InteractionResultHolder.fail(stack);
         }
      }
      Optional<ItemStack> newStack = TardisAccessApi.mintKey(
         sl.getServer(), data.id(), KeyRole.MASTER,
         sp.getUUID(), sp.getGameProfile().getName());
      if (newStack.isEmpty()) {
         message(sp, "gallifreys_legacy.message.key.mint_failed", ChatFormatting.RED);
         return InteractionResultHolder.fail(stack);
      }
      ItemStack bound = newStack.get();
      // The held stack is replaced outright, so only what is carried over here
      // (KeyMaterial.copyOnto and the custom name) survives from the unbound key.
      KeyMaterial.copyOnto(stack, bound);
      keepCustomName(stack, bound);
      sp.setItemInHand(hand, bound);
      return InteractionResultHolder.success(bound);
   }

   /**
    * Same checks and minting as bindFromInventoryFlow, reporting through click results; every
    * failure returns CONSUME so the click ends there.
    */
   private InteractionResult bindToTargeted(ServerPlayer sp, ServerLevel sl, ItemStack stack, UUID targetId, InteractionHand hand) {
      TardisData data = TardisSavedData.get(sl.getServer().overworld()).get(targetId).orElse(null);
      if (data == null) {
         message(sp, "gallifreys_legacy.message.key.tardis_missing", ChatFormatting.RED);
         return InteractionResult.CONSUME;
      }
      if (!sp.getUUID().equals(data.owner()) && !sp.hasPermissions(2)) {
         message(sp, "gallifreys_legacy.message.key.bind_not_owner", ChatFormatting.RED);
         return InteractionResult.CONSUME;
      }
      for (KeyUsePolicy policy : TardisExtensions.KEY_USE_POLICIES.extensions()) {
         if (!policy.allowBind(sp, data.id(), stack)) {
            message(sp, "gallifreys_legacy.message.key.bind_denied", ChatFormatting.RED);
            return InteractionResult.CONSUME;
         }
      }
      Optional<ItemStack> newStack = TardisAccessApi.mintKey(
         sl.getServer(), data.id(), KeyRole.MASTER,
         sp.getUUID(), sp.getGameProfile().getName());
      if (newStack.isEmpty()) {
         message(sp, "gallifreys_legacy.message.key.mint_failed", ChatFormatting.RED);
         return InteractionResult.CONSUME;
      }
      ItemStack bound = newStack.get();
      KeyMaterial.copyOnto(stack, bound);
      keepCustomName(stack, bound);
      sp.setItemInHand(hand, bound);
      return InteractionResult.SUCCESS;
   }

   /**
    * Toggles the lock when KeyAuth allows, otherwise explains the refusal by the key's validity.
    * Locking is refused while any door is open, and unlocking is refused while the hull is
    * repairing. The key is re-snapshotted only after setLocked reports a result.
    */
   private void toggleLockFlow(ServerPlayer sp, ServerLevel sl, ItemStack stack, TardisData data) {
      if (!KeyAuth.canToggleLock(sp, data, stack)) {
         KeyValidity keyValidity = KeyAuth.validate(stack, data);
         // Validity picks the message: DESTROYED has its own text, STALE and REVOKED share one,
         // and anything else is a plain lack of authority.
         if (keyValidity == KeyValidity.DESTROYED) {
            message(sp, "gallifreys_legacy.message.key.destroyed", ChatFormatting.RED);
         } else if (keyValidity == KeyValidity.STALE || keyValidity == KeyValidity.REVOKED) {
            message(sp, "gallifreys_legacy.message.key.stale", ChatFormatting.RED);
         } else {
            message(sp, "gallifreys_legacy.message.key.lock_not_authorized", ChatFormatting.RED);
         }
         return;
      }
      // Example: a currently locked TARDIS gives nextLocked false, so only the repair check
      // applies.
      boolean nextLocked = !data.locked();
      if (nextLocked && TardisApi.areAnyDoorsOpen(sl.getServer(), data.id())) {
         message(sp, "gallifreys_legacy.message.key.lock_doors_open", ChatFormatting.RED, tardisLabel(data));
         return;
      }
      if (!nextLocked && data.hull().repairing) {
         message(sp, "gallifreys_legacy.hull.repair.doors", ChatFormatting.RED);
         return;
      }
      // An empty result from setLocked leaves the key's snapshot untouched.
      if (TardisApi.setLocked(sl.getServer(), data.id(), nextLocked).isEmpty()) {
         return;
      }
      refreshSnapshot(stack, data, sl.getServer());
      sp.getInventory().setChanged();
   }

   /**
    * Sneak-lock entry for callers outside this item: returns false unless a sneaking server player
    * holds a key (or a keyring whose active key) matches this TARDIS. Returns true whenever a
    * toggle was attempted, even if toggleLockFlow then refused it.
    */
   public static boolean trySneakLock(Player player, ServerLevel sl, TardisData data) {
      if (!(player instanceof ServerPlayer sp) || !sp.isShiftKeyDown() || data == null) {
         return false;
      }
      // The main hand is checked before the off hand.
      InteractionHand hand = lockHand(sp, data);
      if (hand == null) {
         return false;
      }
      ItemStack held = sp.getItemInHand(hand);
      if (held.getItem() instanceof TardisKeyringItem) {
         // The keyring's active key is toggled on its own, then written back into the KEYRING
         // component through replacingActive so snapshot changes reach the keyring.
         ItemStack key = TardisKeyringItem.activeKey(held);
         if (!data.id().equals(TardisKeyItem.readTardisId(key))) {
            return false;
         }
         // toggleLockFlow is an instance method, so this static path borrows the registered key
         // item instance.
         ModItems.TARDIS_KEY.get().toggleLockFlow(sp, sl, key, data);
         held.set(ModDataComponents.KEYRING.get(),
            TardisKeyringItem.contentsOf(held).replacingActive(key));
         sp.getInventory().setChanged();
         return true;
      }
      if (held.getItem() instanceof TardisKeyItem && data.id().equals(readTardisId(held))) {
         ModItems.TARDIS_KEY.get().toggleLockFlow(sp, sl, held, data);
         return true;
      }
      return false;
   }

   @Nullable
   private static InteractionHand lockHand(ServerPlayer sp, TardisData data) {
      if (holdsLockKey(sp.getMainHandItem(), data)) {
         return InteractionHand.MAIN_HAND;
      }
      if (holdsLockKey(sp.getOffhandItem(), data)) {
         return InteractionHand.OFF_HAND;
      }
      return null;
   }

   /**
    * True only for a key, or a keyring's active key, whose credential names this TARDIS.
    */
   private static boolean holdsLockKey(ItemStack stack, TardisData data) {
      if (stack.getItem() instanceof TardisKeyItem) {
         return data.id().equals(readTardisId(stack));
      }
      if (stack.getItem() instanceof TardisKeyringItem) {
         return data.id().equals(readTardisId(TardisKeyringItem.activeKey(stack)));
      }
      return false;
   }

   public static ItemStack mint(TardisData data, UUID issuedTo, String issuedToName, MinecraftServer server) {
      // Only the owner gets MASTER; any other player, or a null issuedTo, gets PILOT.
      KeyRole role = (issuedTo != null && issuedTo.equals(data.owner())) ? KeyRole.MASTER : KeyRole.PILOT;
      return mint(data, role, issuedTo, issuedToName, server);
   }

   /**
    * Mints a new key: a random key id, the next serial from the TARDIS and its current lock
    * generation go into the credential. The matching IssuedKey record, not revoked, is registered
    * on the TardisData before the stack is built, so each minted stack has a record. Null issuedTo
    * and issuedToName are replaced by non-null values.
    */
   public static ItemStack mint(TardisData data, KeyRole role, UUID issuedTo, String issuedToName, MinecraftServer server) {
      UUID keyId = UUID.randomUUID();
      int serial = data.allocateKeySerial();
      KeyCredential credential = new KeyCredential(data.id(), keyId, role, data.lockGeneration(), serial);
      IssuedKey issuedEntry = new IssuedKey(
         keyId, role,
         issuedTo != null ? issuedTo : new UUID(0L, 0L),
         issuedToName == null ? "" : issuedToName,
         data.lockGeneration(),
         false,
         serial);
      data.registerIssuedKey(issuedEntry);
      ItemStack stack = new ItemStack((ItemLike) ModItems.TARDIS_KEY.get());
      // New keys start with gold material, before the credential and link are set.
      KeyMaterial.apply(stack, KeyMaterial.gold());
      stack.set(ModDataComponents.KEY_CREDENTIAL.get(), credential);
      KeyLink link = buildLink(data, issuedTo, issuedToName, server);
      stack.set(ModDataComponents.KEY_LINK.get(), link);
      return stack;
   }

   /**
    * Rebuilds KEY_LINK from the current TardisData, skipping stacks with no credential or a
    * credential for another TARDIS. The issued-to fields and the destroyed flag are kept from the
    * old link. Stale and revoked are recomputed from the TARDIS.
    */
   public static void refreshSnapshot(ItemStack stack, TardisData data, MinecraftServer server) {
      KeyMigration.migrateIfNeeded(stack);
      KeyCredential credential = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
      if (credential == null || !credential.tardisId().equals(data.id())) {
         return;
      }
      KeyLink existingForFlags = stack.get(ModDataComponents.KEY_LINK.get());
      UUID issuedTo = existingForFlags != null ? existingForFlags.issuedTo() : new UUID(0L, 0L);
      String issuedToName = existingForFlags != null ? existingForFlags.issuedToName() : "";
      boolean destroyed = false;
      // Example: a credential of generation 2 against a TARDIS at generation 3 is stale; nothing
      // here updates the credential's generation, so it stays stale.
      boolean stale = credential.generation() != data.lockGeneration();
      boolean revoked = false;
      IssuedKey issued = data.issuedKey(credential.keyId());
      if (issued != null && issued.revoked()) {
         revoked = true;
      }
      // Resyncs the serial from the issued record when that record has a positive serial, e.g. a
      // credential with serial 0 and a record with 5 is rewritten with 5, keeping every other
      // field.
      if (issued != null && issued.serial() > 0 && credential.serial() != issued.serial()) {
         KeyCredential revised = new KeyCredential(
            credential.tardisId(), credential.keyId(), credential.role(),
            credential.generation(), issued.serial());
         stack.set(ModDataComponents.KEY_CREDENTIAL.get(), revised);
         credential = revised;
      }
      // Destroyed is sticky: once set on the old link it is carried into every rebuilt link.
      if (existingForFlags != null && existingForFlags.destroyed()) {
         destroyed = true;
      }
      KeyLink link = buildLink(data, issuedTo, issuedToName, server)
         .withDestroyed(destroyed)
         .withStale(stale)
         .withRevoked(revoked);
      stack.set(ModDataComponents.KEY_LINK.get(), link);
   }

   /**
    * Same as refreshSnapshot with the server as first argument.
    */
   public static void refreshKeyStack(MinecraftServer server, ItemStack stack, TardisData data) {
      refreshSnapshot(stack, data, server);
   }

   /**
    * Builds a link with every flag false; callers set the flags afterwards. A missing exterior
    * dimension or position gives an empty Optional, which the tooltip shows as in flight, and null
    * text fields become empty strings. The timestamp is the overworld game time.
    */
   private static KeyLink buildLink(TardisData data, UUID issuedTo, String issuedToName, MinecraftServer server) {
      Optional<ResourceLocation> dim = data.exteriorDimension() != null
         ? Optional.of(data.exteriorDimension().location()) : Optional.empty();
      Optional<BlockPos> pos = data.exteriorPos() != null
         ? Optional.of(data.exteriorPos()) : Optional.empty();
      return new KeyLink(
         data.name() == null ? "" : data.name(),
         data.ownerName() == null ? "" : data.ownerName(),
         issuedToName == null ? "" : issuedToName,
         issuedTo != null ? issuedTo : new UUID(0L, 0L),
         data.color(),
         data.exteriorType().toString(),
         data.locked(),
         dim, pos,
         false,
         false,
         false,
         server.overworld().getGameTime(),
         data.deadlocked());
   }

   @Nullable
   public static UUID readTardisId(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyCredential c = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
      return c == null ? null : c.tardisId();
   }

   /**
    * Returns 0 when the stack has no credential.
    */
   public static int readLockGeneration(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyCredential c = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
      return c == null ? 0 : c.generation();
   }

   public static boolean isBound(ItemStack stack) {
      return readTardisId(stack) != null;
   }

   /**
    * False when the stack has no link.
    */
   public static boolean isDestroyed(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      return link != null && link.destroyed();
   }

   /**
    * False when the stack has no link.
    */
   public static boolean isStale(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      return link != null && link.stale();
   }

   /**
    * Marks a bound, not yet destroyed key whose TARDIS is absent from saved data; returns true
    * only when it marked the key on this call.
    */
   public static boolean markDestroyedIfMissing(MinecraftServer server, ItemStack stack) {
      UUID id = readTardisId(stack);
      if (id == null || isDestroyed(stack)) {
         return false;
      }
      if (TardisSavedData.get(server.overworld()).get(id).isPresent()) {
         return false;
      }
      markDestroyed(stack);
      return true;
   }

   /**
    * Sets the destroyed flag, creating a link when none exists; calling it again changes nothing.
    */
   public static void markDestroyed(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      if (link == null) {
         // The created link has empty text, no location and only destroyed set.
         stack.set(ModDataComponents.KEY_LINK.get(), new KeyLink(
            "", "", "", new UUID(0L, 0L), 4878307, "",
            false, Optional.empty(), Optional.empty(),
            true, false, false, 0L, false));
         return;
      }
      if (link.destroyed()) {
         return;
      }
      stack.set(ModDataComponents.KEY_LINK.get(), link.withDestroyed(true));
   }

   /**
    * Unlike markDestroyed, does nothing when the stack has no link.
    */
   public static void markStale(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      if (link == null) return;
      if (link.stale()) return;
      stack.set(ModDataComponents.KEY_LINK.get(), link.withStale(true));
   }

   /**
    * Does nothing without a link or when already revoked.
    */
   public static void markRevoked(ItemStack stack) {
      KeyMigration.migrateIfNeeded(stack);
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      if (link == null) return;
      if (link.revoked()) return;
      stack.set(ModDataComponents.KEY_LINK.get(), link.withRevoked(true));
   }

   /**
    * Only copies a name that is present; a missing name leaves the target's name alone.
    */
   private static void keepCustomName(ItemStack from, ItemStack to) {
      Component custom = from.get(DataComponents.CUSTOM_NAME);
      if (custom != null) {
         to.set(DataComponents.CUSTOM_NAME, custom);
      }
   }

   /**
    * A custom name wins over the material's translated name; either is copied before being tinted
    * with the material's metal color, so the stored component is not restyled.
    */
   public Component getName(ItemStack stack) {
      Component custom = stack.get(DataComponents.CUSTOM_NAME);
      Component base = custom != null ? custom : Component.translatable(KeyMaterial.of(stack).nameKey());
      return base.copy().withStyle(s -> s.withColor(KeyMaterial.of(stack).metalStyle().getColor()));
   }

   /**
    * Server side only: ticks the material, then marks the key destroyed if its TARDIS is gone, and
    * stops for that tick when it does.
    */
   public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
      if (level.isClientSide || !(level instanceof ServerLevel sl)) {
         return;
      }
      KeyMaterial.tick(stack, level);
      if (markDestroyedIfMissing(sl.getServer(), stack)) {
         return;
      }
      UUID bound = readTardisId(stack);
      if (bound == null) {
         return;
      }
      KeyCredential credential = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
      // Keys with a positive serial are not refreshed here; they refresh when used on a door or
      // when the lock is toggled, and only keys without a serial are re-snapshotted every tick.
      if (credential != null && credential.serial() > 0) {
         return;
      }
      TardisData data = TardisSavedData.get(sl.getServer().overworld()).get(bound).orElse(null);
      if (data == null) {
         return;
      }
      refreshSnapshot(stack, data, sl.getServer());
   }

   /**
    * Unbound keys get two lines. Bound keys list the serial, short TARDIS id and status (destroyed
    * before revoked before stale before valid), then the lock state and the issued-to name.
    * Advanced tooltips add owner, exterior, generation and location; both the short and the
    * advanced branch end with the two hint lines.
    */
   public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
      KeyMigration.migrateIfNeeded(stack);
      KeyCredential credential = stack.get(ModDataComponents.KEY_CREDENTIAL.get());
      if (credential == null) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.unbound").withStyle(ChatFormatting.GRAY));
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.unbound.hint").withStyle(ChatFormatting.DARK_GRAY));
         return;
      }
      KeyLink link = stack.get(ModDataComponents.KEY_LINK.get());
      boolean destroyed = link != null && link.destroyed();
      boolean stale = link != null && link.stale();
      boolean revoked = link != null && link.revoked();
      if (credential.serial() > 0) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.serial",
            KeySerials.format(credential.serial()))
            .withStyle(ChatFormatting.AQUA));
      }
      // The short id is red on a destroyed key and green otherwise.
      tooltip.add(Component.literal(shortId(credential.tardisId())).withStyle(destroyed ? ChatFormatting.RED : ChatFormatting.GREEN));
      if (destroyed) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.destroyed").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
      } else if (revoked) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.revoked").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
      } else if (stale) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.stale").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
      } else {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.valid").withStyle(ChatFormatting.GREEN));
      }
      if (!destroyed && link != null) {
         Component state;
         // Deadlocked takes precedence over locked when both are set in the snapshot.
         if (link.deadlocked()) {
            state = Component.translatable("gallifreys_legacy.tooltip.key.deadlocked").withStyle(ChatFormatting.DARK_RED);
         } else if (link.locked()) {
            state = Component.translatable("gallifreys_legacy.tooltip.key.locked").withStyle(ChatFormatting.RED);
         } else {
            state = Component.translatable("gallifreys_legacy.tooltip.key.unlocked").withStyle(ChatFormatting.GREEN);
         }
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.state", state).withStyle(ChatFormatting.DARK_GRAY));
      }
      if (link != null && link.issuedToName() != null && !link.issuedToName().isEmpty()) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.issued_to", Component.literal(link.issuedToName()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.DARK_GRAY));
      }
      // Non-advanced tooltips, a missing link or a destroyed key stop after the hints.
      if (!flag.isAdvanced() || link == null || destroyed) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.hint_pass").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.hint_lock").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
         return;
      }
      if (link.ownerName() != null && !link.ownerName().isEmpty()) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.owner", Component.literal(link.ownerName()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.DARK_GRAY));
      }
      if (!link.exteriorType().isEmpty()) {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.exterior", Component.literal(link.exteriorType()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.DARK_GRAY));
      }
      tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.generation", credential.generation()).withStyle(ChatFormatting.DARK_GRAY));
      // Location shows only when both dimension and position are present; otherwise the key reads
      // as in flight.
      if (link.lastDimension().isPresent() && link.lastPos().isPresent()) {
         BlockPos p = link.lastPos().get();
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.location",
            Component.literal(shortDim(link.lastDimension().get().toString())).withStyle(ChatFormatting.AQUA),
            Component.literal(p.toShortString()).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.DARK_GRAY));
      } else {
         tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.in_flight").withStyle(ChatFormatting.DARK_GRAY));
      }
      tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.hint_pass").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
      tooltip.add(Component.translatable("gallifreys_legacy.tooltip.key.hint_lock").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
   }

   /**
    * Glint only on a bound key that is not destroyed, stale or revoked; a missing link counts as
    * not revoked.
    */
   public boolean isFoil(ItemStack stack) {
      return isBound(stack) && !isDestroyed(stack) && !isStale(stack)
         && (stack.get(ModDataComponents.KEY_LINK.get()) == null || !stack.get(ModDataComponents.KEY_LINK.get()).revoked());
   }

   private static String shortId(UUID id) {
      // First eight characters of the UUID string, e.g. "1234abcd-..." gives "1234abcd".
      return id.toString().substring(0, 8);
   }

   /**
    * Drops everything up to the first colon, e.g. "minecraft:the_nether" gives "the_nether"; a
    * string without a colon is returned unchanged.
    */
   private static String shortDim(String dim) {
      int i = dim.indexOf(':');
      return i < 0 ? dim : dim.substring(i + 1);
   }

   /**
    * Uses the TARDIS name in its own color, or a translated unnamed label with the short id when
    * the name is null or empty.
    */
   private static Component tardisLabel(TardisData data) {
      if (data.name() != null && !data.name().isEmpty()) {
         return Component.literal(data.name()).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(data.color())));
      }
      return Component.translatable("gallifreys_legacy.tooltip.key.unnamed", shortId(data.id())).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(data.color())));
   }

   private static void message(ServerPlayer sp, String key, ChatFormatting fmt, Object... args) {
      // The true flag shows the message in the action bar rather than in chat.
      sp.displayClientMessage(Component.translatable(key, args).withStyle(fmt), true);
   }
}
