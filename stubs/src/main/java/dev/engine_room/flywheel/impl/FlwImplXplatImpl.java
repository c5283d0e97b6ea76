// Stand-in for Flywheel's FlwImplXplatImpl: a mixin target of this mod, no members used.
package dev.engine_room.flywheel.impl;

public class FlwImplXplatImpl {
}
