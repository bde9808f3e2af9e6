/*
 * Stand-in for the server API's plugin manager: the loaded plugins by name, and event dispatch to
 * @EventHandler methods by priority (LOWEST first, MONITOR last), honouring ignoreCancelled. A
 * handler receives the events of the class it declares and of its subclasses, as a spawn handler
 * gets item and creature spawns on a server.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Listener listener;
        final Method method;
        final EventHandler info;
        final Plugin plugin;

        Registration(Listener listener, Method method, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.info = method.getAnnotation(EventHandler.class);
            this.plugin = plugin;
        }
    }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; the real manager also registers handlers declared
        // private or protected in the listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Registration(listener, m, plugin));
            }
        }
    }

    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) {
            if (r.method.getParameterTypes()[0].isAssignableFrom(event.getClass())) matching.add(r);
        }
        matching.sort(Comparator.comparing(r -> r.info.priority()));
        // Handlers of disabled plugins still run here, where the real manager skips them.
        for (Registration r : matching) {
            if (r.info.ignoreCancelled() && event instanceof Cancellable && event.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                Bukkit.getServer().print("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + r.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
