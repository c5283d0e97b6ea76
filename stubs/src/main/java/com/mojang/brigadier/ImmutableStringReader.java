// Stand-in for Brigadier's ImmutableStringReader: read access to a StringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
}
