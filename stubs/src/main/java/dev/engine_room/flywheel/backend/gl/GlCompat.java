// Stand-in for Flywheel's GlCompat: only the members this mod calls; uploads nothing.
package dev.engine_room.flywheel.backend.gl;

public final class GlCompat {
    private GlCompat() {}

    public static void safeShaderSource(int shader, CharSequence source) {
    }
}
