// Stand-in for Minecraft's RegistryOps: DynamicOps made with a registry lookup (here they only delegate).
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.Map;
import java.util.stream.Stream;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    /**
     * The lookup provider is dropped, so codecs that ask these ops for a registry lookup find
     * none, unlike the game's RegistryOps.
     */
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) { this.delegate = delegate; }
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider provider) { return new RegistryOps<>(delegate, provider); }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createString(String v) { return delegate.createString(v); }
    @Override public T createNumeric(Number v) { return delegate.createNumeric(v); }
    @Override public T createBoolean(boolean v) { return delegate.createBoolean(v); }
    @Override public T createList(Stream<T> v) { return delegate.createList(v); }
    @Override public T createMap(Map<String, T> v) { return delegate.createMap(v); }
    @Override public DataResult<String> getStringValue(T in) { return delegate.getStringValue(in); }
    @Override public DataResult<Number> getNumberValue(T in) { return delegate.getNumberValue(in); }
    @Override public DataResult<Boolean> getBooleanValue(T in) { return delegate.getBooleanValue(in); }
    @Override public DataResult<Stream<T>> getStream(T in) { return delegate.getStream(in); }
    @Override public DataResult<Map<String, T>> getMapValues(T in) { return delegate.getMapValues(in); }
}
