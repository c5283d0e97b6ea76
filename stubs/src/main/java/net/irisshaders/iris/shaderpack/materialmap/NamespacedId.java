// Stand-in for Iris's NamespacedId: a namespace/name pair, equal by both; the members this mod uses (partly by reflection).
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Objects;

public final class NamespacedId {
    private final String namespace;
    private final String name;

    public NamespacedId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() { return namespace; }

    public String getName() { return name; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedId other && Objects.equals(namespace, other.namespace) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() { return Objects.hash(namespace, name); }

    @Override
    public String toString() { return namespace + ":" + name; }
}
