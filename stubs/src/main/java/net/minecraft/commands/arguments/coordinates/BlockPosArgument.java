// Stand-in for Minecraft's BlockPosArgument: "x y z" with absolute numbers or ~relative offsets from the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }
    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource()); }

    private record Part(boolean relative, int value) { double resolve(double origin) { return relative ? Math.floor(origin) + value : value; } }

    private static Part readPart(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_NOT_COMPLETE.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        // Unlike Minecraft, ~ takes only whole offsets here, and ^ local coordinates are not read.
        int v = reader.canRead() && reader.peek() != ' ' ? reader.readInt() : 0;
        return new Part(relative, v);
    }
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = readPart(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        Part y = readPart(reader);
        if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw ERROR_NOT_COMPLETE.createWithContext(reader); }
        reader.skip();
        Part z = readPart(reader);
        // Relative parts start from the floored origin and x and z gain 0.5, unlike Minecraft, yet
        // the block matches: origin 3.7 with ~2 gives 5.5, which is block 5.
        return source -> { Vec3 o = source.getPosition(); return new Vec3(x.resolve(o.x) + 0.5, y.resolve(o.y), z.resolve(o.z) + 0.5); };
    }
}
