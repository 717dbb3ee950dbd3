// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryEvent).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Bukkit's wraps an InventoryView, not an Inventory.
 */
public abstract class InventoryEvent extends Event {
    protected Inventory inventory;

    public InventoryEvent(Inventory inventory) { this.inventory = inventory; }
    public Inventory getInventory() { return inventory; }
}
