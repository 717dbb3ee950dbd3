// Stand-in for a boat (org.bukkit.entity.Boat); move it with teleport(Location), seat a player with player.setVehicle(boat).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.EntityType;

public final class StandInBoat extends BaseEntity implements Boat {
    StandInBoat(StandInServer server, Location loc) { super(server, EntityType.BOAT, UUID.randomUUID(), loc, 1.375, 0.5625); }
}
