// Stand-in for a world (org.bukkit.World): blocks by integer coordinate (default AIR), entities, game rules, ray traces.
package standin;

import java.util.*;
import java.util.concurrent.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<BaseEntity> entities = new CopyOnWriteArrayList<>();
    /**
     * Only FALL_DAMAGE starts with a value, so getGameRuleValue gives null for any other rule that
     * was never set in this stub, unlike Bukkit, which returns the rule's current value (its
     * default until changed).
     */
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>(Map.of(GameRule.FALL_DAMAGE, true));

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        fill(-64, 64, -64, 64, 64, 64, Material.STONE);
    }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    Material typeAt(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), Material.AIR); }

    /** Sets the block at x,y,z (AIR clears it). */
    public void setBlock(int x, int y, int z, Material type) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        if (type == Material.AIR) blocks.remove(key(x, y, z)); else blocks.put(key(x, y, z), type);
    }

    /** Fills the box between two corners (inclusive). */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) setBlock(x, y, z, type);
    }

    /** The spawn point 0.5, 65, 0.5 (on the stone floor). */
    public Location spawn() { return new Location(this, 0.5, 65, 0.5); }
    public <T> void setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); }
    <E extends BaseEntity> E add(E e) { entities.add(e); return e; }
    void remove(BaseEntity e) { entities.remove(e); }

    /** Online players in this world, then spawned entities. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        out.addAll(entities);
        return out;
    }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.get(rule); }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        BoundingBox box = new BoundingBox(l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z);
        return getEntities().stream().filter(e -> e.getBoundingBox().overlaps(box)).toList();
    }

    /** Walks the ray block by block (full cubes); passable = not solid; fluids are hit unless NEVER. */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector d = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()}, dir = {d.getX(), d.getY(), d.getZ()}, tMax = new double[3], tDelta = new double[3];
        int[] pos = {start.getBlockX(), start.getBlockY(), start.getBlockZ()}, step = new int[3];
        BlockFace[][] faces = {{BlockFace.EAST, BlockFace.WEST}, {BlockFace.UP, BlockFace.DOWN}, {BlockFace.SOUTH, BlockFace.NORTH}};
        for (int i = 0; i < 3; i++) {
            step[i] = (int) Math.signum(dir[i]);
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? pos[i] + 1 - s[i] : s[i] - pos[i]) * tDelta[i];
        }
        double t = 0;
        BlockFace face = null;
        while (t <= maxDistance) {
            Material m = typeAt(pos[0], pos[1], pos[2]);
            // Every water, lava or bubble column block counts as a hit under SOURCE_ONLY as well
            // as ALWAYS in this stub, unlike Bukkit, where SOURCE_ONLY passes through flowing
            // fluid.
            boolean hit = m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN ? fluids != FluidCollisionMode.NEVER
                    : !m.isAir() && (m.isSolid() || !ignorePassable);
            if (hit) return new RayTraceResult(start.toVector().add(d.clone().multiply(t)), getBlockAt(pos[0], pos[1], pos[2]), face);
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            t = tMax[a];
            tMax[a] += tDelta[a];
            pos[a] += step[a];
            face = faces[a][step[a] > 0 ? 1 : 0];
        }
        return null;
    }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }
}
