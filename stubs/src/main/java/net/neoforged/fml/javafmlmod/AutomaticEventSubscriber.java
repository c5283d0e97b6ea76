// Stand-in for FML's AutomaticEventSubscriber: finds the mod's @EventBusSubscriber classes (class files
// of the mod's file that name the annotation; they are loaded, not initialised), keeps those for the
// running side and mod id, and registers their static @SubscribeEvent methods: bus MOD on the mod
// bus, GAME on the NeoForge bus, BOTH each method on the bus its event belongs to.
package net.neoforged.fml.javafmlmod;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class AutomaticEventSubscriber {
    private static final byte[] DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    /** Scans the container's mod file and registers every subscriber class that applies. */
    public static List<Class<?>> inject(ModContainer container) {
        ModFileInfo file = LoadingModList.get().getModFileById(container.getModId());
        List<Class<?>> done = new ArrayList<>();
        if (file == null || file.getRoot() == null) return done;
        Path root = file.getRoot();
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Unlike FML, which takes annotated classes from the mod file's scan data, this
            // searches each class file's raw bytes for the annotation descriptor, so a class that
            // merely references the annotation is loaded and then skipped where getAnnotation
            // gives null.
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class"))::iterator) {
                if (!contains(Files.readAllBytes(p), DESC)) continue;
                String rel = root.relativize(p).toString().replace('\\', '/');
                names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not scan " + root, e);
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (String name : names) {
            try {
                Class<?> cls = Class.forName(name, false, cl);
                EventBusSubscriber ann = cls.getAnnotation(EventBusSubscriber.class);
                if (ann == null || (!ann.modid().isEmpty() && !ann.modid().equals(container.getModId()))) continue;
                if (!Arrays.asList(ann.value()).contains(FMLEnvironment.dist)) continue;
                register(cls, container.getEventBus());
                done.add(cls);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Subscriber class " + name + " not found", e);
            }
        }
        return done;
    }

    private static boolean contains(byte[] data, byte[] what) {
        outer:
        for (int i = 0; i + what.length <= data.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Registers one subscriber class's static @SubscribeEvent methods on the bus its annotation names. */
    @SuppressWarnings("unchecked")
    public static void register(Class<?> cls, IEventBus modBus) {
        EventBusSubscriber ann = cls.getAnnotation(EventBusSubscriber.class);
        EventBusSubscriber.Bus which = ann == null ? EventBusSubscriber.Bus.BOTH : ann.bus();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                throw new IllegalArgumentException("Bad @SubscribeEvent method " + m);
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            boolean modEvent = IModBusEvent.class.isAssignableFrom(type);
            IEventBus bus = switch (which) {
                case MOD -> modBus;
                case GAME -> net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
                case BOTH -> modEvent ? modBus : net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
            };
            m.setAccessible(true);
            bus.addListener(sub.priority(), sub.receiveCanceled(), type, e -> {
                try {
                    m.invoke(null, e);
                } catch (InvocationTargetException ex) {
                    if (ex.getCause() instanceof RuntimeException re) throw re;
                    if (ex.getCause() instanceof Error err) throw err;
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }
}
