// Stand-in for an entity (org.bukkit.entity.Entity): state every stand-in entity shares, safe to read from any thread.
package standin;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class BaseEntity implements Entity {
    protected final StandInServer server;
    private final UUID uuid;
    private final EntityType type;
    private final double width, height;
    protected volatile Location location;
    private volatile Vector velocity = new Vector();
    protected volatile boolean onGround, inWater, dead, removed;
    protected volatile float fallDistance;
    private volatile Entity vehicle;

    protected BaseEntity(StandInServer server, EntityType type, UUID uuid, Location loc, double width, double height) {
        this.server = server; this.type = type; this.uuid = uuid; this.width = width; this.height = height;
        location = loc.clone();
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Vector getVelocity() { return velocity.clone(); }
    /**
     * Any vector is stored as given, while Bukkit's entities reject a velocity whose components
     * are not finite.
     */
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public double getWidth() { return width; }
    @Override public double getHeight() { return height; }
    /** Width x height box standing on the location. */
    @Override public BoundingBox getBoundingBox() {
        Location l = location;
        double w = getWidth() / 2;
        return new BoundingBox(l.getX() - w, l.getY(), l.getZ() - w, l.getX() + w, l.getY() + getHeight(), l.getZ() + w);
    }
    @Override public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    /** True if set, or if the block at the feet is water. */
    @Override public boolean isInWater() {
        Material m = location.getBlock().getType();
        return inWater || m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }
    public void setInWater(boolean inWater) { this.inWater = inWater; }
    /** Moves the entity there (players fire PlayerTeleportEvent). */
    @Override public boolean teleport(Location to) { location = to.clone(); fallDistance = 0; return true; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    @Override public boolean isValid() { return !dead && !removed; }
    @Override public void remove() { removed = true; ((StandInWorld) getWorld()).remove(this); }
    @Override public boolean isInsideVehicle() { return vehicle != null; }
    @Override public Entity getVehicle() { return vehicle; }
    /** Puts the entity in a vehicle (null: out of it). */
    public void setVehicle(Entity vehicle) { this.vehicle = vehicle; }
    @Override public String toString() { return getClass().getSimpleName() + "{" + type + " at " + location.getX() + "," + location.getY() + "," + location.getZ() + "}"; }
}
