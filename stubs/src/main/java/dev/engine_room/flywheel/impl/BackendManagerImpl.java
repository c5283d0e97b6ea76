// Stand-in for Flywheel's BackendManagerImpl: a mixin target of this mod, no members used.
package dev.engine_room.flywheel.impl;

public final class BackendManagerImpl {
}
