// Stand-in for Minecraft's Screenshot: only the members this mod calls. Nothing is drawn here, so nothing is saved.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.network.chat.Component;

import java.io.File;
import java.util.function.Consumer;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {}
}
