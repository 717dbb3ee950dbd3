// Stand-in for a block (org.bukkit.block.Block): a position in a StandInWorld; its type lives in the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record StandInBlock(StandInWorld getWorld, int getX, int getY, int getZ) implements Block {
    @Override public Material getType() { return getWorld.typeAt(getX, getY, getZ); }
    @Override public void setType(Material type) { getWorld.setBlock(getX, getY, getZ, type); }
    @Override public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
    @Override public Block getRelative(int dx, int dy, int dz) { return getWorld.getBlockAt(getX + dx, getY + dy, getZ + dz); }
    @Override public Block getRelative(BlockFace f) { return getRelative(f.getModX(), f.getModY(), f.getModZ()); }
    @Override public String toString() { return "Block{" + getType() + " @" + getX + "," + getY + "," + getZ + "}"; }
}
