// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractEvent).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final Action action;
    private final Block blockClicked;

    public PlayerInteractEvent(Player who, Action action, Block clickedBlock) { super(who); this.action = action; this.blockClicked = clickedBlock; }

    /**
     * False until set here, while Bukkit reports clicks with no block as already cancelled.
     */
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return blockClicked; }
}
