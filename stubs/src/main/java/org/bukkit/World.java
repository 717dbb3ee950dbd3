// Stand-in for the Bukkit API (org.bukkit.World): only the members AntiCheat calls.
package org.bukkit;

import java.util.Collection;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    <T> T getGameRuleValue(GameRule<T> rule);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
