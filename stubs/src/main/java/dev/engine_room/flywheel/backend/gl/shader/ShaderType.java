// Stand-in for Flywheel's ShaderType: only the constant this mod compares against.
package dev.engine_room.flywheel.backend.gl.shader;

public enum ShaderType {
    VERTEX
}
