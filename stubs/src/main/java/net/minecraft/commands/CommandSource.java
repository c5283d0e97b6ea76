// Stand-in for Minecraft's CommandSource: something that receives command feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /**
     * Prints messages and accepts all feedback in this stub; Minecraft's NULL discards messages
     * and accepts none.
     */
    CommandSource NULL = new CommandSource() {
        @Override public void sendSystemMessage(Component message) { System.out.println("[Server] " + message.getString()); }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };
    void sendSystemMessage(Component message);
    boolean acceptsSuccess();
    boolean acceptsFailure();
    boolean shouldInformAdmins();
}
