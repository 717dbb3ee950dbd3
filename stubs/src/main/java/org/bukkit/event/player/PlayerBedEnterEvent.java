// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBedEnterEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public enum BedEnterResult { OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM }

    private boolean cancel;
    private final BedEnterResult result;

    public PlayerBedEnterEvent(Player who, BedEnterResult result) { super(who); this.result = result; }

    /**
     * False until set here, while Bukkit's event starts cancelled for any result other than OK.
     */
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    public BedEnterResult getBedEnterResult() { return result; }
}
