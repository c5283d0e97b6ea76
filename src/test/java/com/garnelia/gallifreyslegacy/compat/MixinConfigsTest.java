/*
 * Cross-checks the mixin configs named in neoforge.mods.toml against the compiled classes. Every
 * config is loaded and parsed, its plugin class must implement IMixinConfigPlugin, and each listed
 * name must resolve to a class that carries @Mixin. Then all of the mod's compiled classes are
 * scanned with ASM for @Mixin, and that set must equal the set of listed names, so each mixin is
 * found in a config and no listed name is a stray.
 */
package com.garnelia.gallifreyslegacy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelia.gallifreyslegacy.TardisMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The mixin configs the mod declares: each parses, has its plugin, and lists every mixin of the tree exactly once. */
class MixinConfigsTest {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    /** The class's name if it carries @Mixin, else null. */
    private static String mixinName(InputStream in) throws Exception {
        try (in) {
            byte[] bytes = in.readAllBytes();
            // Slot 0 takes the class name from visit and slot 1 takes a copy of it only when the
            // @Mixin annotation turns up; an array is used because the anonymous visitor cannot
            // assign to a local.
            String[] found = new String[2];
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                    // ASM gives internal names with slashes, so they are turned into the dotted
                    // form the configs use.
                    found[0] = name.replace('/', '.');
                }

                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // ASM calls visit before the class's annotations, so slot 0 is already filled
                    // at this point.
                    if (descriptor.equals(MIXIN)) found[1] = found[0];
                    // Returning null skips the annotation's values, since only its presence
                    // matters.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[1];
        }
    }

    @Test
    void everyMixinIsListedOnceInADeclaredConfigWithItsPlugin() throws Exception {
        ClassLoader loader = TardisMod.class.getClassLoader();
        String toml = new String(loader.getResourceAsStream("META-INF/neoforge.mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        // Multiline mode lets ^ match at each line start, so every config = "path" line is found
        // and the path is captured.
        Matcher config = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        List<String> listed = new ArrayList<>();
        int configs = 0;
        while (config.find()) {
            configs++;
            InputStream json = loader.getResourceAsStream(config.group(1));
            assertNotNull(json, config.group(1));
            JsonObject root = JsonParser.parseString(new String(json.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = root.get("package").getAsString();
            // Passing false loads the plugin class without running its static initialisers.
            Class<?> plugin = Class.forName(root.get("plugin").getAsString(), false, loader);
            assertTrue(IMixinConfigPlugin.class.isAssignableFrom(plugin), config.group(1));
            // A side the config does not declare is treated as an empty list.
            for (String side : new String[] {"mixins", "client", "server"}) {
                JsonArray names = root.has(side) ? root.getAsJsonArray(side) : new JsonArray();
                for (JsonElement name : names) {
                    // Names in a config are relative to its package.
                    String fqcn = pkg + "." + name.getAsString();
                    InputStream bytes = loader.getResourceAsStream(fqcn.replace('.', '/') + ".class");
                    assertNotNull(bytes, "listed mixin exists: " + fqcn);
                    // mixinName returns null for a class without @Mixin, which fails the
                    // comparison.
                    assertEquals(fqcn, mixinName(bytes), "listed class is a @Mixin");
                    listed.add(fqcn);
                }
            }
        }
        // At least 15 configs must be found.
        assertTrue(configs >= 15, "mods.toml declares the configs");
        // A TreeSet drops duplicates, so a smaller set than list means some mixin is listed twice.
        assertEquals(listed.size(), new TreeSet<>(listed).size(), "no mixin is listed twice");

        // Locates the compiled classes directory from where TardisMod was loaded and walks only
        // the mod's own package under it.
        Path classes = Path.of(TardisMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> inTree = new TreeSet<>();
        try (Stream<Path> files = Files.walk(classes.resolve("com/garnelia/gallifreyslegacy"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String mixin = mixinName(Files.newInputStream(file));
                if (mixin != null) inTree.add(mixin);
            }
        }
        // The two sets must match both ways: no unlisted mixin in the tree and no listed name
        // missing from it.
        assertEquals(inTree, new TreeSet<>(listed), "every mixin of the tree is in a config");
    }
}
