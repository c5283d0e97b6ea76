// Stand-in for DataFixerUpper's Type: only the type this mod passes (as null) to BlockEntityType.Builder.build.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
