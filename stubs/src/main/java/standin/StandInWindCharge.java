// Stand-in for a wind charge (org.bukkit.entity.WindCharge): explode() bursts like vanilla's (radius 1.2).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public final class StandInWindCharge extends BaseEntity implements WindCharge {
    private volatile ProjectileSource shooter;

    StandInWindCharge(StandInServer server, Location loc, ProjectileSource shooter) {
        super(server, EntityType.WIND_CHARGE, UUID.randomUUID(), loc, 0.3125, 0.3125);
        this.shooter = shooter;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource source) { shooter = source; }

    /**
     * EntityExplodeEvent on the main thread; unless cancelled, players within 2.4 blocks (body centre) are pushed away
     * from the burst (stronger closer in) and sent their velocity (PlayerVelocityEvent); as in vanilla, their next landing
     * only takes fall damage for the drop below the launch height. The charge is removed.
     */
    @Override public void explode() {
        server.run(() -> {
            Location at = getLocation();
            EntityExplodeEvent ev = new EntityExplodeEvent(this, at.clone());
            server.getPluginManager().callEvent(ev);
            remove();
            if (ev.isCancelled()) return;
            for (StandInPlayer p : server.getOnlinePlayers().stream().map(StandInPlayer.class::cast).toList()) {
                if (p.getWorld() != at.getWorld()) continue;
                Vector away = p.getLocation().add(0, p.getHeight() / 2, 0).toVector().subtract(at.toVector());
                double dist = away.length();
                if (dist > 2.4) continue;
                double power = (1 - dist / 2.4) * 1.22;
                Vector push = dist < 1e-6 ? new Vector(0, power, 0) : away.normalize().multiply(power);
                p.setVelocity(p.getVelocity().add(push));
                p.windImpulse();
                p.sendVelocity();
            }
        });
    }
}
