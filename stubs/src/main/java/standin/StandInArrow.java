// Stand-in for an arrow (org.bukkit.entity.AbstractArrow): a shooter and a critical flag.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.projectiles.ProjectileSource;

public final class StandInArrow extends BaseEntity implements AbstractArrow {
    private volatile ProjectileSource shooter;
    private volatile boolean critical;

    StandInArrow(StandInServer server, Location loc, ProjectileSource shooter) {
        super(server, EntityType.ARROW, UUID.randomUUID(), loc, 0.5, 0.5);
        this.shooter = shooter;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource source) { shooter = source; }
    @Override public boolean isCritical() { return critical; }
    @Override public void setCritical(boolean critical) { this.critical = critical; }
}
