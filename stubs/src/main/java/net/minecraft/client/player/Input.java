// Stand-in for Minecraft's client movement Input: only the members this mod calls. Keeps the values set.
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean jumping;
    public boolean shiftKeyDown;
}
