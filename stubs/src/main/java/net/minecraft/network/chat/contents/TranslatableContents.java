// Stand-in for Minecraft's TranslatableContents: a translation key with arguments, resolved through Language (the key itself when unknown).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    private static String argString(Object o) { return o instanceof Component c ? c.getString() : String.valueOf(o); }

    @Override public String resolve() {
        Language lang = Language.getInstance();
        // No language file is loaded here: an unknown key shows with its arguments, so their values stay readable.
        if (fallback == null && !lang.has(key) && args.length > 0) {
            StringBuilder out = new StringBuilder(key).append('[');
            for (int i = 0; i < args.length; i++) out.append(i > 0 ? ", " : "").append(argString(args[i]));
            return out.append(']').toString();
        }
        String format = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        Matcher m = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0, last = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            // Any conversion other than %s or %% is copied into the output as written, whereas the
            // game treats the whole format as malformed and shows it raw.
            if (!m.group(2).equals("s")) { out.append(m.group()); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index outside the arguments gives an empty string here, whereas the game treats
            // it as a format error and shows the whole string raw.
            out.append(index >= 0 && index < args.length ? argString(args[index]) : "");
        }
        out.append(format.substring(last));
        return out.toString();
    }
    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
