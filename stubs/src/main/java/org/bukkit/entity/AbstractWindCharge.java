// Stand-in for the Bukkit API (org.bukkit.entity.AbstractWindCharge).
package org.bukkit.entity;

public interface AbstractWindCharge extends Projectile {
    void explode();
}
