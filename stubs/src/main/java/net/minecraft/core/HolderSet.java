// Stand-in for Minecraft's HolderSet: a list of holders, either direct or a named tag.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int size();
    Holder<T> get(int index);
    boolean contains(Holder<T> holder);

    @SafeVarargs static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    class ListBacked<T> implements HolderSet<T> {
        protected final List<Holder<T>> contents;
        ListBacked(List<Holder<T>> contents) { this.contents = contents; }
        @Override public int size() { return contents.size(); }
        @Override public Holder<T> get(int i) { return contents.get(i); }
        @Override public boolean contains(Holder<T> h) { return contents.contains(h); }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
    class Direct<T> extends ListBacked<T> {
        Direct(List<Holder<T>> contents) { super(contents); }
    }
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        /**
         * Copies the list, and contains checks membership of that list, where Minecraft's Named
         * instead asks the holder whether it is in the tag.
         */
        public Named(TagKey<T> key, List<Holder<T>> contents) { super(new ArrayList<>(contents)); this.key = key; }
        public TagKey<T> key() { return key; }
    }
}
