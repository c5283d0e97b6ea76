// Stand-in for Sodium's RenderDevice: only the members this mod calls; no GL device behind it.
package net.caffeinemc.mods.sodium.client.gl.device;

public class RenderDevice {
    public static final RenderDevice INSTANCE = new RenderDevice();

    public static void enterManagedCode() {
    }

    public static void exitManagedCode() {
    }

    public CommandList createCommandList() {
        return () -> {};
    }
}
