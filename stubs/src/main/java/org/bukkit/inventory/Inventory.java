// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members AntiCheat calls.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryType getType();
}
