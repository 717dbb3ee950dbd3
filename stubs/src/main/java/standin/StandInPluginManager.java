// Stand-in for the Bukkit plugin manager (org.bukkit.plugin.PluginManager): reflective @EventHandler dispatch.
package standin;

import java.lang.reflect.*;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private volatile List<Handler> handlers = List.of();

    StandInPluginManager(StandInServer server) { this.server = server; }

    /**
     * As in Bukkit, each event class has its own handler list, except EntityDamageByEntityEvent, which shares
     * EntityDamageEvent's: a damage handler sees both, but a PlayerMoveEvent handler does not see PlayerTeleportEvent.
     */
    private static Class<?> listOf(Class<?> c) { return c == EntityDamageByEntityEvent.class ? c.getSuperclass() : c; }

    /** Public and declared @EventHandler methods with one Event parameter, like Bukkit's loader. */
    @Override public synchronized void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> next = new ArrayList<>(handlers);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?> p = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null;
            if (p == null || !Event.class.isAssignableFrom(p) || List.of(Event.class, PlayerEvent.class, EntityEvent.class, BlockEvent.class, InventoryEvent.class).contains(p)) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            next.add(new Handler(plugin, listener, m, p, eh.priority(), eh.ignoreCancelled()));
        }
        next.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(next);
    }

    /** LOWEST to MONITOR; ignoreCancelled honoured; a handler's exception is logged (SEVERE) and the rest still run. */
    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered " + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        // Only EntityDamageByEntityEvent is folded into a parent list. In Bukkit, other subclasses
        // without their own handler list, such as EntityDamageByBlockEvent, also reach
        // EntityDamageEvent handlers, but here they do not.
        Class<?> list = listOf(event.getClass());
        for (Handler h : handlers) {
            if (!h.type.isInstance(event) || listOf(h.type) != list || !h.plugin.isEnabled()) continue;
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
        catch (Exception e) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e.getCause()); }
        // No PluginDisableEvent is fired, unlike Bukkit's disablePlugin, which fires it and also
        // unregisters the plugin's services and plugin channels.
        server.getScheduler().cancelTasks(plugin);
        handlers = handlers.stream().filter(h -> h.plugin != plugin).toList();
    }
}
