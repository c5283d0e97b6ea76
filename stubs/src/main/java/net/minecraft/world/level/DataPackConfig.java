// Stand-in for Minecraft's DataPackConfig: the enabled and disabled data pack ids.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

public class DataPackConfig {
    public static final DataPackConfig DEFAULT = new DataPackConfig(List.of("vanilla"), List.of());
    private final List<String> enabled;
    private final List<String> disabled;
    public DataPackConfig(List<String> enabled, List<String> disabled) { this.enabled = new ArrayList<>(enabled); this.disabled = new ArrayList<>(disabled); }
    public List<String> getEnabled() { return enabled; }
}
