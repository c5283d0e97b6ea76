// Stand-in for Minecraft's PalettedContainer: the values of a section.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final List<T> values;
    PalettedContainer(List<T> values) { this.values = values; }
    public boolean maybeHas(Predicate<T> test) { return values.stream().anyMatch(test); }
}
