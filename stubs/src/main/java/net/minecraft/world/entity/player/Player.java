// Stand-in for Minecraft's Player: inventory (ticked with the player), abilities and profile; system messages are printed.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private boolean shiftKeyDown;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public Inventory getInventory() { return inventory; }
    @Override public void tick() { super.tick(); inventory.tick(); }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Always false here, while Minecraft checks the player's game mode.
     */
    @Override public boolean isSpectator() { return false; }
    @Override public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /**
     * Always false in this stub, where Minecraft compares the player's operator level.
     */
    public boolean hasPermissions(int level) { return false; }
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }
    public double entityInteractionRange() { return 3.0; }
    /**
     * Fixed at full charge here; in Minecraft it ramps up after each attack.
     */
    public float getAttackStrengthScale(float partialTick) { return 1.0F; }
    public void resetAttackStrengthTicker() {}
    public void causeFoodExhaustion(float amount) {}
    public InteractionResult interactOn(net.minecraft.world.entity.Entity target, InteractionHand hand) { return target.interact(this, hand); }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - 2);
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - 2, stack);
            default -> {}
        }
    }
    @Override public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override public void sendSystemMessage(Component message) { System.out.println("[" + gameProfile.getName() + "] " + message.getString()); }
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // Unlike Minecraft's, this gives the dropped item no throw motion and no pickup delay.
        ItemEntity e = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        level().addFreshEntity(e);
        return e;
    }
    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {}
}
