// Stand-in for the Bukkit plugin manager (org.bukkit.plugin.PluginManager): reflective @EventHandler dispatch.
package standin;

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
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private record Registered(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private volatile List<Registered> handlers = List.of();

    StandInPluginManager(StandInServer server) { this.server = server; }

    /**
     * Bukkit keeps one handler list per event class that declares one; a handler sees the events of its list that are
     * instances of its parameter type. EntityDamageByEntityEvent shares EntityDamageEvent's list (so a damage handler
     * sees both), while e.g. PlayerTeleportEvent has its own (a PlayerMoveEvent handler does not see teleports).
     */
    private static Class<?> handlerListOf(Class<?> c) {
        return c == EntityDamageByEntityEvent.class ? c.getSuperclass() : c;
    }

    private static boolean hasHandlerList(Class<?> c) {
        return c != Event.class && c != PlayerEvent.class && c != EntityEvent.class && c != BlockEvent.class && c != InventoryEvent.class;
    }

    @Override public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Registered> next = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            if (!hasHandlerList(params[0])) {
                plugin.getLogger().log(Level.SEVERE, "Unable to find handler list for event " + params[0].getName() + ". Static getHandlerList method required!");
                continue;
            }
            m.setAccessible(true);
            next.add(new Registered(plugin, listener, m, params[0], eh.priority(), eh.ignoreCancelled()));
        }
        next.sort(Comparator.comparing(Registered::priority));
        handlers = List.copyOf(next);
    }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        Class<?> list = handlerListOf(event.getClass());
        for (Registered h : handlers) {
            if (!h.type.isInstance(event) || handlerListOf(h.type) != list || !h.plugin.isEnabled()) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public Plugin getPlugin(String name) {
        Plugin p = server.plugin();
        return p != null && p.getName().equalsIgnoreCase(name) ? p : null;
    }

    @Override public synchronized void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try { StandInServer.setEnabled(plugin, false); }
        catch (Throwable t) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t instanceof InvocationTargetException i ? i.getCause() : t); }
        server.getScheduler().cancelTasks(plugin);
        handlers = handlers.stream().filter(h -> h.plugin != plugin).toList();
    }
}
