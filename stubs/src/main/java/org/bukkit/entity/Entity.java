// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members AntiCheat calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity {
    Location getLocation();
    World getWorld();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    double getWidth();
    double getHeight();
    BoundingBox getBoundingBox();
    boolean isOnGround();
    boolean isInWater();
    boolean teleport(Location location);
    UUID getUniqueId();
    EntityType getType();
    float getFallDistance();
    void setFallDistance(float distance);
    boolean isDead();
    boolean isValid();
    void remove();
    boolean isInsideVehicle();
    Entity getVehicle();
}
