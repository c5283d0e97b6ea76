// Stand-in for the Immersive Portals (NeoForge port) DimensionEvents: the client dimension events the mod posts.
package de.nick1st.imm_ptl.events;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class DimensionEvents {
    /** The client's full set of dimensions changed. */
    public static class CLIENT_DIMENSION_UPDATE_EVENT extends Event {
        public CLIENT_DIMENSION_UPDATE_EVENT(List<ResourceKey<Level>> dimensions) {
        }
    }

    /** One dimension was removed from the client while it runs. */
    public static class CLIENT_DIMENSION_DYNAMIC_REMOVE_EVENT extends Event {
        public final ResourceKey<Level> dimension;

        public CLIENT_DIMENSION_DYNAMIC_REMOVE_EVENT(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }
    }
}
