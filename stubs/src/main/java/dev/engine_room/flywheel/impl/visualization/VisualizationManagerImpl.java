// Stand-in for Flywheel's VisualizationManagerImpl: a mixin target of this mod, no members used.
package dev.engine_room.flywheel.impl.visualization;

public class VisualizationManagerImpl {
}
