// Stand-in for Minecraft's shader Program: only the members this mod calls.
package com.mojang.blaze3d.shaders;

public class Program {
    public enum Type { VERTEX, FRAGMENT }
}
