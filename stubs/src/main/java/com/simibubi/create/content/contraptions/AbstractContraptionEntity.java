// Stand-in for Create's AbstractContraptionEntity: a mixin target of this mod, no members used.
package com.simibubi.create.content.contraptions;

public abstract class AbstractContraptionEntity {
}
