// Stand-in for the Paper server API (BoardGames host stand-in): registers listeners' @EventHandler methods and calls them in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation, long order) { }

    private final List<Handler> handlers = new ArrayList<>();
    private long registered;

    /** Every public or declared method with @EventHandler and one Event parameter becomes a handler. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in's enabled state is not checked, whereas Bukkit refuses to register listeners
        // for a plug-in that is not enabled.
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName).thenComparing(Method::toString));
        synchronized (handlers) {
            for (Method method : sorted) {
                EventHandler eh = method.getAnnotation(EventHandler.class);
                if (eh == null || method.isBridge() || method.isSynthetic()) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                            + method.toGenericString() + "\" in " + listener.getClass());
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, eh, registered++));
            }
        }
    }

    /** Calls every handler whose parameter accepts the event, LOWEST to MONITOR, skipping cancelled events for ignoreCancelled handlers. */
    public void callEvent(Event event) {
        // No thread check is made, whereas Bukkit throws an IllegalStateException when a
        // synchronous event is called off the main thread.
        List<Handler> matching = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) if (h.method().getParameterTypes()[0].isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing((Handler h) -> h.annotation().priority()).thenComparingLong(Handler::order));
        for (Handler h : matching) {
            if (h.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            if (!isRegistered(h)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private boolean isRegistered(Handler h) {
        synchronized (handlers) {
            return handlers.contains(h);
        }
    }

    /** Stand-in (the real API does this through HandlerList.unregisterAll(plugin)): drops every handler of the plug-in. */
    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin() == plugin);
        }
    }
}
