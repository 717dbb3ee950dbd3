// Stand-in for the Bukkit API (org.bukkit.event.block.BlockDamageEvent).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemstack;
    /**
     * Final here with no setter, while Bukkit's event lets handlers change it through
     * setInstaBreak.
     */
    private final boolean instaBreak;
    private boolean cancel;

    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block); this.player = player; this.itemstack = itemInHand; this.instaBreak = instaBreak;
    }

    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemstack; }
    public boolean getInstaBreak() { return instaBreak; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
