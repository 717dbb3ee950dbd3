// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityExplodeEvent).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Unlike Bukkit's, carries no block list or yield.
 */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private final Location location;
    private boolean cancel;

    public EntityExplodeEvent(Entity what, Location location) { super(what); this.location = location; }

    public Location getLocation() { return location; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
