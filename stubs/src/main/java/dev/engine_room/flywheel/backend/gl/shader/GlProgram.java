// Stand-in for Flywheel's GlProgram: named by this mod's mixin and compat code only.
package dev.engine_room.flywheel.backend.gl.shader;

public class GlProgram {
}
