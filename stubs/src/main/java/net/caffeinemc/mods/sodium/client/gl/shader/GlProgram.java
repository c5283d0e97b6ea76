// Stand-in for Sodium's GlProgram: the mod only checks that its class file is present, no members used.
package net.caffeinemc.mods.sodium.client.gl.shader;

public class GlProgram {
}
