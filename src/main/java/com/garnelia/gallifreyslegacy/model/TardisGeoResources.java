/*
 * Finds resources by a "root/namespace/path" string and hands an open reader or byte stream to a
 * consumer supplied by the caller, returning whether any source delivered it. Text and binary
 * reads try the server ResourceManager, then the client one, then the classpath. Both managers sit
 * in static references that other code sets and may leave null; a null manager is skipped. The PNG
 * helpers reuse the stream lookup to read width and height from the file header into a one-slot
 * holder array. Reload callbacks are stored separately and run only when notifyResourcesChanged is
 * called.
 */
package com.garnelia.gallifreyslegacy.model;

import com.garnelia.gallifreyslegacy.TardisMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * Reads TARDIS geo / animation resources from the server or client {@link net.minecraft.server.packs.resources.ResourceManager},
 * falling back to the classpath when neither has the resource.
 */
public final class TardisGeoResources {

    private TardisGeoResources() {}

    /**
     * Stays null until a setter runs, and a null value makes every lookup skip this source.
     * AtomicReference makes a manager set on one thread visible to lookups on another.
     */
    private static final AtomicReference<ResourceManager> SERVER_RM = new AtomicReference<>();
    private static final AtomicReference<ResourceManager> CLIENT_RM = new AtomicReference<>();
    /**
     * Copy-on-write lets notifyResourcesChanged loop over a snapshot, so listeners registered
     * during a notification don't disturb that loop.
     */
    private static final List<Runnable> RELOAD_LISTENERS = new CopyOnWriteArrayList<>();

    public static void setServerResourceManager(@Nullable ResourceManager rm) {
        SERVER_RM.set(rm);
    }

    public static void setClientResourceManager(@Nullable ResourceManager rm) {
        CLIENT_RM.set(rm);
    }

    /**
     * Register a callback that runs whenever {@link #notifyResourcesChanged()} is called.
     */
    public static void onReload(Runnable listener) {
        // There is no removal, and a listener added twice runs twice on each notification.
        RELOAD_LISTENERS.add(listener);
    }

    /** Fire all registered reload listeners; a listener that throws is logged and skipped. */
    public static void notifyResourcesChanged() {
        for (Runnable r : RELOAD_LISTENERS) {
            try {
                r.run();
            } catch (Throwable t) {
                // Catching Throwable keeps the loop going for the remaining listeners; only the
                // message is logged, not the stack trace.
                TardisMod.LOGGER.warn("TARDIS resource-reload listener threw: {}", t.getMessage());
            }
        }
    }

    /**
     * Reads JSON / text. The ResourceManagers are only consulted when {@code path} starts with
     * {@code "data/"} or {@code "assets/"}. Lookup order: server ResourceManager → client ResourceManager → classpath.
     * @return true if we successfully delivered bytes to the consumer
     */
    public static boolean readResource(String path, ResourceConsumer reader) {
        // The first source that delivers wins. If a manager finds the resource but reading throws
        // IOException (including one from the consumer), it returns false and the next source is
        // tried with the same consumer.
        if (tryReadFromManager(SERVER_RM.get(), path, reader)) return true;
        if (tryReadFromManager(CLIENT_RM.get(), path, reader)) return true;
        return tryReadFromClasspath(path, reader);
    }

    /**
     * Reads raw binary resource bytes (PNG, etc.). Same lookup order as {@link #readResource(String, ResourceConsumer)}:
     * server ResourceManager → client ResourceManager → classpath fallback.
     */
    public static boolean readResourceStream(String path, ResourceStreamConsumer reader) {
        if (tryReadStreamFromManager(SERVER_RM.get(), path, reader)) return true;
        if (tryReadStreamFromManager(CLIENT_RM.get(), path, reader)) return true;
        return tryReadStreamFromClasspath(path, reader);
    }

    /** Reads PNG dimensions from IHDR without decoding pixels. */
    @Nullable
    public static int[] pngDimensions(@Nullable ResourceLocation texture) {
        if (texture == null) return null;
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        // A lambda can only capture effectively final locals, so the result goes into slot 0 of
        // this array; it stays null if no source has the file or the header check fails.
        final int[][] holder = new int[1][];
        // The boolean result is ignored; success is judged only by whether the holder was filled.
        readResourceStream(path, stream -> readPngIhdrInto(stream, holder));
        return holder[0];
    }

    /** Reads PNG dimensions, preferring the client ResourceManagers (resource packs) over server. */
    @Nullable
    public static int[] pngDimensionsPreferClient(@Nullable ResourceLocation texture) {
        if (texture == null) return null;
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        final int[][] holder = new int[1][];
        // The order here is stored client manager, live client manager, server, classpath. Once a
        // source delivers a stream, holder[0] is returned even when it is still null, and later
        // sources are not tried.
        if (tryReadStreamFromManager(CLIENT_RM.get(), path, stream -> readPngIhdrInto(stream, holder))) {
            return holder[0];
        }
        if (tryReadFromLiveClientResourceManager(path, stream -> readPngIhdrInto(stream, holder))) {
            return holder[0];
        }
        if (tryReadStreamFromManager(SERVER_RM.get(), path, stream -> readPngIhdrInto(stream, holder))) {
            return holder[0];
        }
        if (tryReadStreamFromClasspath(path, stream -> readPngIhdrInto(stream, holder))) {
            return holder[0];
        }
        return null;
    }

    private static void readPngIhdrInto(InputStream stream, int[][] holder) throws IOException {
        // In a PNG, bytes 0 to 7 are the signature, 8 to 15 the IHDR length and type, and 16 to 23
        // the big-endian width and height, so 24 bytes reach the end of the height.
        byte[] header = stream.readNBytes(24);
        if (header.length < 24) return;
        // Only the first four signature bytes are compared.
        if ((header[0] & 0xff) != 0x89 || header[1] != 'P' || header[2] != 'N' || header[3] != 'G') return;
        // Big-endian assembly: bytes 00 00 01 00 give 256.
        int w = ((header[16] & 0xff) << 24) | ((header[17] & 0xff) << 16) | ((header[18] & 0xff) << 8) | (header[19] & 0xff);
        int h = ((header[20] & 0xff) << 24) | ((header[21] & 0xff) << 16) | ((header[22] & 0xff) << 8) | (header[23] & 0xff);
        // A zero or negative value, such as a width whose top bit is set, leaves the holder
        // unchanged.
        if (w > 0 && h > 0) holder[0] = new int[]{w, h};
    }

    /** Looks up the client's ResourceManager reflectively so this class also loads on a dedicated server. */
    private static boolean tryReadFromLiveClientResourceManager(String path, ResourceStreamConsumer reader) {
        try {
            // Class.forName fails where client classes are absent, and the Throwable catch turns
            // that, any reflective error, or a runtime exception from the reader into false.
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft");
            Object instance = mcClass.getMethod("getInstance").invoke(null);
            if (instance == null) return false;
            Object rm = mcClass.getMethod("getResourceManager").invoke(instance);
            if (!(rm instanceof ResourceManager resourceManager)) return false;
            return tryReadStreamFromManager(resourceManager, path, reader);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only the namespace of loc is used, not its path. Example: loc "foo:bar" with suffix
     * "geo/x.geo.json" tries "data/foo/geo/x.geo.json", then "assets/foo/geo/x.geo.json", each
     * through the full server, client and classpath chain.
     */
    public static boolean readDataOrAsset(ResourceLocation loc, String suffix, ResourceConsumer reader) {
        String dataPath = "data/" + loc.getNamespace() + "/" + suffix;
        String assetPath = "assets/" + loc.getNamespace() + "/" + suffix;
        if (readResource(dataPath, reader)) return true;
        if (readResource(assetPath, reader)) return true;
        return false;
    }

    private static boolean tryReadFromManager(@Nullable ResourceManager rm, String path, ResourceConsumer reader) {
        if (rm == null) return false;
        // Example: "assets/ns/textures/a.png" splits into root "assets", namespace "ns" and
        // resource path "textures/a.png". A path with fewer than two slashes, or with another
        // root, returns false without querying the manager.
        int slash = path.indexOf('/');
        if (slash < 0) return false;
        String root = path.substring(0, slash);
        String rest = path.substring(slash + 1);
        int nsSlash = rest.indexOf('/');
        if (nsSlash < 0) return false;
        String namespace = rest.substring(0, nsSlash);
        String resourcePath = rest.substring(nsSlash + 1);
        if (!root.equals("data") && !root.equals("assets")) return false;
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, resourcePath);
        Optional<Resource> found = rm.getResource(rl);
        if (found.isEmpty()) return false;
        // The reader is closed once the consumer returns, so the consumer must finish with it
        // inside accept.
        try (BufferedReader br = found.get().openAsReader()) {
            reader.accept(br);
            return true;
        } catch (IOException e) {
            // The label comes from identity with the current server manager, so any other manager,
            // including the live client one, is logged as "client".
            TardisMod.LOGGER.warn("Failed reading {} from {} ResourceManager: {}", path, rm == SERVER_RM.get() ? "server" : "client", e.getMessage());
            return false;
        }
    }

    private static boolean tryReadFromClasspath(String path, ResourceConsumer reader) {
        // The path is resolved from the class loader root without a leading slash, and null means
        // the resource is absent. Closing the inner reader also closes this stream.
        try (InputStream stream = TardisGeoResources.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) return false;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                reader.accept(br);
                return true;
            }
        } catch (IOException e) {
            // IOExceptions thrown by the consumer also end up here and count as a failed read.
            TardisMod.LOGGER.warn("Failed reading {} from classpath: {}", path, e.getMessage());
            return false;
        }
    }

    /**
     * Splits the path the same way as tryReadFromManager but hands over the raw byte stream
     * instead of a UTF-8 reader.
     */
    private static boolean tryReadStreamFromManager(@Nullable ResourceManager rm, String path, ResourceStreamConsumer reader) {
        if (rm == null) return false;
        int slash = path.indexOf('/');
        if (slash < 0) return false;
        String root = path.substring(0, slash);
        String rest = path.substring(slash + 1);
        int nsSlash = rest.indexOf('/');
        if (nsSlash < 0) return false;
        String namespace = rest.substring(0, nsSlash);
        String resourcePath = rest.substring(nsSlash + 1);
        if (!root.equals("data") && !root.equals("assets")) return false;
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(namespace, resourcePath);
        Optional<Resource> found = rm.getResource(rl);
        if (found.isEmpty()) return false;
        try (InputStream stream = found.get().open()) {
            reader.accept(stream);
            return true;
        } catch (IOException e) {
            TardisMod.LOGGER.warn("Failed reading binary {} from {} ResourceManager: {}", path, rm == SERVER_RM.get() ? "server" : "client", e.getMessage());
            return false;
        }
    }

    private static boolean tryReadStreamFromClasspath(String path, ResourceStreamConsumer reader) {
        try (InputStream stream = TardisGeoResources.class.getClassLoader().getResourceAsStream(path)) {
            if (stream == null) return false;
            reader.accept(stream);
            return true;
        } catch (IOException e) {
            TardisMod.LOGGER.warn("Failed reading binary {} from classpath: {}", path, e.getMessage());
            return false;
        }
    }

    /**
     * accept may throw IOException; the try helpers catch it, log it and report false.
     */
    @FunctionalInterface
    public interface ResourceConsumer {
        void accept(BufferedReader reader) throws IOException;
    }

    @FunctionalInterface
    public interface ResourceStreamConsumer {
        void accept(InputStream stream) throws IOException;
    }
}
