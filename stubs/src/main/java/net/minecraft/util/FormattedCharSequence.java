// Stand-in for Minecraft's FormattedCharSequence: only the members this mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {};
}
