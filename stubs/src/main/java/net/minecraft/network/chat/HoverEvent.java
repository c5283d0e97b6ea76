// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows (text only here).
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;
    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }
    public Action<?> getAction() { return action; }
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && java.util.Objects.equals(h.value, value); }
    @Override public int hashCode() { return java.util.Objects.hash(action, value); }
}
