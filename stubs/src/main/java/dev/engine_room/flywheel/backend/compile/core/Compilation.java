// Stand-in for Flywheel's Compilation: a mixin target of this mod, no members used.
package dev.engine_room.flywheel.backend.compile.core;

public class Compilation {
}
