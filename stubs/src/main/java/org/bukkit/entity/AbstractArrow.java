// Stand-in for the Bukkit API (org.bukkit.entity.AbstractArrow): only the members AntiCheat calls.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    boolean isCritical();
    void setCritical(boolean critical);
}
