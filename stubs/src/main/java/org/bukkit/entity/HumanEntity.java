// Stand-in for the Bukkit API (org.bukkit.entity.HumanEntity): only the members AntiCheat calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    String getName();
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    boolean isBlocking();
    boolean isHandRaised();
    float getAttackCooldown();
    int getFoodLevel();
    void setFoodLevel(int value);
}
