package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Issue 5: Reach/RangedReach, AntiKnockback, Scaffold, FastBreak, and the wind-charge landing NoFall skips. */
class CombatBlockChecksIT extends ServerTestBase {

    /** Joins "Name:x:z" players standing at (x, 65, z), past the join and teleport graces. */
    private StandInPlayer[] joinAt(String... specs) {
        StandInPlayer[] ps = new StandInPlayer[specs.length];
        for (int i = 0; i < ps.length; i++) {
            String[] s = specs[i].split(":");
            ps[i] = server.join(s[0]);
            ps[i].teleport(new Location(server.world(), Double.parseDouble(s[1]), 65, Double.parseDouble(s[2])));
        }
        sleep(3100);
        return ps;
    }

    private Entity zombie(double x, double y, double z) {
        return server.call(() -> server.spawnLiving(new Location(server.world(), x, y, z)));
    }

    /** Yaw and pitch from the eye of a player standing at (x, 65, z) to the centre of b, or to (tx, ty, tz). */
    private static float[] lookAt(double x, double z, Block b) {
        return lookAt(x, z, b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
    }

    private static float[] lookAt(double x, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - 66.62, dz = tz - z;
        return new float[] {(float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))};
    }

    private void hit(StandInPlayer p, Entity target, int times) {
        for (int i = 0; i < times && p.isOnline(); i++) { p.attack(target); sleep(120 + 90 * (i % 3)); }
    }

    @Test
    void reachHardLimitAndRangedRun() {
        // CombatSimulation's own rule (eye to target centre > range + 0.5) would ban Bert before his run ends
        server.run(() -> server.plugin().getConfig().set("checks.combat-simulation", false));
        StandInPlayer[] p = joinAt("Anna:0.5:0.5", "Bert:10.5:0.5");
        Entity near = zombie(0.5, 65, 2.5), far = zombie(0.5, 65, 5.5), edge = zombie(10.5, 65, 4.1);
        hit(p[0], near, 4); // 1.7 blocks
        assertNotPunished(p[0]);
        hit(p[0], far, 2); // 4.7 blocks, past 3.0 + 0.6
        assertPunished(p[0], "Reach[");
        hit(p[1], edge, 5); // 3.3 blocks: each just past range, under the hard limit
        assertPunished(p[1], "RangedReach[");
    }

    @Test
    void knockbackTakenPassesIgnoredIsBanned() {
        StandInPlayer[] p = joinAt("Anna:0.5:0.5", "Vic:0.5:2.5", "Bert:20.5:0.5", "Cheat:20.5:2.5");
        for (int hit = 0; hit < 2; hit++) { // two hits, each followed: vanilla drag and gravity, W held against it
            p[0].attack(p[1]);
            double y = 65, z = p[1].getLocation().getZ(), vy = p[1].getVelocity().getY(), vz = p[1].getVelocity().getZ();
            for (int i = 0; i < 12; i++) {
                z += vz; y += vy; vy = (vy - 0.08) * 0.98;
                boolean ground = y <= 65;
                if (ground) { y = 65; vy = 0; }
                vz = vz * (ground ? 0.546 : 0.91) - (ground ? 0.1 : 0.026);
                if (vz < 0) vz = 0;
                p[1].move(0.5, y, z, ground);
            }
            for (double back = p[1].getLocation().getZ(); back > 2.6; back -= 0.2) p[1].move(0.5, 65, back, true);
        }
        server.tick(25);
        assertNotPunished(p[1]);
        for (int i = 0; i < 2; i++) { p[2].attack(p[3]); server.tick(30); } // Cheat never moves
        assertPunished(p[3], "AntiKnockback[");
    }

    /** Bridges n blocks toward +z along column x at y 64, over the hole, 5 moves a block. */
    private void bridge(StandInPlayer p, int x, int n, boolean look) {
        for (int i = 1; i <= n && p.isOnline(); i++) {
            Block against = server.world().getBlockAt(x, 64, i - 1);
            float[] r = look ? lookAt(x + 0.5, i - 0.1, x + 0.7, 65, i - 0.15) : new float[] {0, 0}; // its top, by the edge
            double z0 = p.getLocation().getZ();
            for (int m = 1; m <= 5; m++) p.move(x + 0.5, 65, z0 + (i - 0.1 - z0) * m / 5, r[0], r[1], true);
            p.placeBlock(against, BlockFace.SOUTH, Material.COBBLESTONE);
        }
    }

    @Test
    void scaffoldLookAndRate() {
        server.world().fill(-5, 64, 1, 25, 64, 40, Material.AIR);
        StandInPlayer[] p = joinAt("Legit:0.5:0.5", "Blind:10.5:0.5", "Fast:20.5:0.5");
        bridge(p[0], 0, 8, true);
        assertNotPunished(p[0]);
        bridge(p[1], 10, 4, false);
        assertPunished(p[1], "Scaffold[Look");
        // three wide and two deep while walking slowly: 15 placements a second, each looked at
        int[] ax = {20, 20, 20, 19, 20, 21};
        BlockFace[] faces = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST, BlockFace.DOWN, BlockFace.DOWN, BlockFace.DOWN};
        StandInPlayer f = p[2];
        for (int k = 0; k < 48 && f.isOnline(); k++) {
            int row = 1 + k / 6, s = k % 6;
            double z = row - 0.5 + s / 6.0;
            Block against = server.world().getBlockAt(ax[s], 64, s == 0 ? row - 1 : row);
            float[] r = lookAt(20.5, z, against);
            server.run(() -> { f.move(20.5, 65, z, r[0], r[1], true); f.placeBlock(against, faces[s], Material.COBBLESTONE); });
            if (k % 3 == 2) server.tick(1);
        }
        assertPunished(f, "Scaffold[Rate");
    }

    @Test
    void fastBreakAgainstPickaxeTime() {
        StandInPlayer p = joinAt("Miner:0.5:0.5")[0];
        p.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_PICKAXE)); // stone: 6 ticks
        int[][] blocks = {{1, 0}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}};
        for (int i = 0; i < blocks.length && p.isOnline(); i++) {
            Block b = server.world().getBlockAt(blocks[i][0], 64, blocks[i][1]);
            float[] r = lookAt(0.5, 0.5, b);
            p.move(0.5, 65, 0.5, r[0], r[1], true);
            p.startBreaking(b);
            if (i < 3) server.tick(7); // legit: the full time; then straight away
            p.breakBlock(b);
            if (i == 2) assertNotPunished(p);
        }
        assertPunished(p, "FastBreak[Speed");
    }

    @Test
    void windChargeLaunchLandingIsNoNoFall() {
        StandInPlayer p = joinAt("Flyer:0.5:0.5")[0];
        server.call(() -> server.spawnWindCharge(new Location(server.world(), 0.5, 65.9, 0.5), p)).explode();
        double y = 65, vy = p.getVelocity().getY(), peak = 65;
        do { y = Math.max(65, y + vy); vy = (vy - 0.08) * 0.98; peak = Math.max(peak, y); p.move(0.5, y, 0.5, y == 65); }
        while (y > 65);
        server.tick(10);
        assertTrue(peak > 70, "launched " + peak);
        assertNotPunished(p);
    }
}
