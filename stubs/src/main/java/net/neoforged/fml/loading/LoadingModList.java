// Stand-in for FML's LoadingModList: the mod files found at start. Found by reading every
// META-INF/neoforge.mods.toml on the class path (modId and version of each [[mods]] entry);
// a run may add more with addMod (and take them away with removeMod).
package net.neoforged.fml.loading;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadingModList {
    private static LoadingModList INSTANCE;
    private static final Pattern KV = Pattern.compile("^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");

    private final Map<String, ModFileInfo> filesByModId = new LinkedHashMap<>();
    private final List<ModFileInfo> files = new ArrayList<>();

    /**
     * Unlike FML, whose loader builds this list at startup, the first call here makes it by
     * scanning the class path.
     */
    public static synchronized LoadingModList get() {
        if (INSTANCE == null) {
            INSTANCE = new LoadingModList();
            INSTANCE.scanClassPath();
        }
        return INSTANCE;
    }

    public ModFileInfo getModFileById(String modId) { return filesByModId.get(modId); }

    public List<ModFileInfo> getModFiles() { return Collections.unmodifiableList(files); }

    /** Adds a mod (for runs that want more mods present); root may be null. */
    public synchronized ModFileInfo addMod(String modId, String version, Path root) {
        ModFileInfo existing = filesByModId.get(modId);
        if (existing != null) return existing;
        ModFileInfo file = new ModFileInfo(root).addMod(new ModInfo(modId, version));
        files.add(file);
        filesByModId.put(modId, file);
        return file;
    }

    /** Takes a mod added with addMod away again (runs reset what they add). */
    public synchronized void removeMod(String modId) {
        ModFileInfo file = filesByModId.remove(modId);
        if (file != null) files.remove(file);
    }

    private void scanClassPath() {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = LoadingModList.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("META-INF/neoforge.mods.toml");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Path root = rootOf(url);
                ModFileInfo file = new ModFileInfo(root);
                try (InputStream in = url.openStream()) {
                    String modId = null;
                    boolean inMods = false;
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        String t = line.trim();
                        if (t.startsWith("[")) {
                            if (inMods && modId != null) { file.addMod(new ModInfo(modId, "0.0NONE")); modId = null; }
                            inMods = t.equals("[[mods]]");
                            continue;
                        }
                        if (!inMods) continue;
                        // Only one-line, double-quoted modId and version keys count, and a version
                        // counts only after its modId; FML reads the file with a full TOML parser.
                        Matcher m = KV.matcher(t);
                        if (!m.find()) continue;
                        if (m.group(1).equals("modId")) modId = m.group(2);
                        else if (modId != null) { file.addMod(new ModInfo(modId, m.group(2))); modId = null; }
                    }
                    if (inMods && modId != null) file.addMod(new ModInfo(modId, "0.0NONE"));
                }
                files.add(file);
                for (IModInfo mod : file.getMods()) filesByModId.putIfAbsent(mod.getModId(), file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mod list", e);
        }
    }

    private static Path rootOf(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                String s = uri.toString();
                URI jar = URI.create(s.substring(0, s.indexOf("!/")));
                try {
                    return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
                } catch (FileSystemAlreadyExistsException e) {
                    return FileSystems.getFileSystem(jar).getPath("/");
                }
            }
            return Path.of(uri).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
