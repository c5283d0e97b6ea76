package com.garnelia.gallifreyslegacy.api.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A small ordered registry for extension points. Lower {@code priority} runs earlier; ties are
 * ordered by id. Re-registering an id replaces (and reorders) the extension.
 *
 * @param <T> the extension type
 */
public final class ExtensionRegistry<T> {

  /** A registered extension with its registration metadata. */
  public record Entry<T>(ResourceLocation id, int priority, T extension) {}

  /**
   * Copy-on-write, so reads iterate a snapshot without locking while registrations happen.
   */
  private final CopyOnWriteArrayList<Entry<T>> entries = new CopyOnWriteArrayList<>();

  /** Register with the default priority. See {@link #register(ResourceLocation, int, Object)}. */
  public void register(ResourceLocation id, T extension) {
    // The default priority is 1000. Use a lower value to run ahead of default-priority extensions.
    register(id, 1000, extension);
  }

  /**
   * Register an extension. Re-registering an existing id replaces it.
   *
   * @param id namespaced id (namespace = owning mod recommended).
   * @param priority lower runs earlier; ties are ordered by id.
   * @param extension the extension instance (use a lambda for single-method types).
   */
  public void register(ResourceLocation id, int priority, T extension) {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(extension, "extension");
    // Removing first keeps each id in the list at most once.
    unregister(id);
    entries.add(new Entry<>(id, priority, extension));
    // Ties sort by id string. At equal priority, "a:x" runs before "b:x".
    entries.sort(Comparator.comparingInt(Entry<T>::priority).thenComparing(e -> e.id().toString()));
  }

  /** Remove a previously registered extension. Returns true if something was removed. */
  public boolean unregister(ResourceLocation id) {
    return entries.removeIf(e -> e.id().equals(id));
  }

  /** Immutable snapshot of the extensions in execution order. */
  public List<T> extensions() {
    // With no entries, an immutable empty list is returned.
    if (entries.isEmpty()) return List.of();
    List<T> out = new ArrayList<>(entries.size());
    for (Entry<T> e : entries) out.add(e.extension());
    return Collections.unmodifiableList(out);
  }

  /** Immutable snapshot of the entries in execution order (for inspection). */
  public List<Entry<T>> entries() {
    return Collections.unmodifiableList(new ArrayList<>(entries));
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public void clear() {
    entries.clear();
  }

  /** Find a registered extension by id, or null. */
  @Nullable
  public T find(ResourceLocation id) {
    // Ids are unique after register, so the first match is the only one. Null means the id is not
    // registered.
    for (Entry<T> e : entries) if (e.id().equals(id)) return e.extension();
    return null;
  }
}
