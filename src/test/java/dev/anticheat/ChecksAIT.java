package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInBoat;
import standin.StandInEntity;
import standin.StandInPlayer;

/** Jobs 16-21: Speed, AirPlace/FastPlace/XRay, MaceDamage, Timer, BoatFly, ClickTp. */
class ChecksAIT extends ServerTestBase {

    /** Joins the players at once and waits out their join grace together. */
    private StandInPlayer[] joinAll(String... names) {
        StandInPlayer[] players = new StandInPlayer[names.length];
        for (int i = 0; i < names.length; i++) players[i] = server.join(names[i]);
        sleep(3100);
        return players;
    }

    /** n grounded moves of (dx, dz) each, one per tick, stopping once the player is gone. */
    private static void walk(StandInPlayer p, double dx, double dz, int n) {
        for (int i = 0; i < n && p.isOnline(); i++) {
            Location l = p.getLocation();
            p.move(l.getX() + dx, l.getY(), l.getZ() + dz, true);
        }
    }

    @Test
    void speedFlagsFastRunAndWebMovesButNotWalking() {
        StandInPlayer[] ps = joinAll("Runner", "Webber");
        StandInPlayer runner = ps[0], webber = ps[1];
        walk(runner, -0.25, 0, 20);                 // sprint-walking pace, cap 0.35 on the ground
        assertNotPunished(runner);
        walk(runner, -0.6, 0, 20);                  // third over-cap move flags, sixth flag bans
        assertPunished(runner, "Speed[Fast]");

        server.run(() -> server.world().fill(0, 65, -1, 3, 65, 1, Material.COBWEB));
        walk(webber, 0.1, 0, 20);                   // above 0.08 per move inside a web
        assertPunished(webber, "Speed[Web]");
    }

    @Test
    void airPlaceFastPlaceAndXRayPunishedButPlacingAgainstABlockIsNot() {
        StandInPlayer[] ps = joinAll("Builder", "Spammer", "Miner");
        StandInPlayer builder = ps[0], spammer = ps[1], miner = ps[2];
        builder.placeBlock(2, 65, 0, Material.STONE);   // against the floor
        builder.placeBlock(2, 66, 0, Material.STONE);   // against the block just placed
        assertNotPunished(builder);

        builder.placeBlock(2, 70, 5, Material.STONE);   // nothing around it
        assertPunished(builder, "AirPlace[NoRealNeighbor]");
        assertTrue(server.world().getBlockAt(2, 70, 5).getType().isAir(), "floating block kept");

        // Six placements handled in one tick: more than four within 200 ms.
        server.run(() -> { for (int i = 0; i < 6; i++) spammer.placeBlock(-3 - i, 65, 4, Material.STONE); });
        assertPunished(spammer, "FastPlace[Rate]");

        // The miner looks south (yaw 0) at the block at eye height two ahead and breaks the one behind it.
        server.run(() -> { server.world().setBlock(0, 66, 2, Material.STONE); server.world().setBlock(0, 66, 3, Material.STONE); });
        Block behind = server.world().getBlockAt(0, 66, 3);
        assertTrue(miner.breakBlock(behind).isCancelled(), "break through the wall allowed");
        assertPunished(miner, "AirPlace[XRay]");
        assertFalse(behind.getType().isAir(), "hidden block removed");
    }

    /** Vanilla free fall from h blocks above the floor and a mace smash just before landing (crit 9 + fall bonus + Density). */
    private void smash(StandInPlayer p, StandInEntity target, double h, int density) {
        if (!p.isOnline()) return;
        ItemStack mace = new ItemStack(Material.MACE);
        if (density > 0) mace.addEnchantment(Enchantment.DENSITY, density);
        p.getInventory().setItemInMainHand(mace);
        p.teleport(new Location(server.world(), 0.5, 65 + h, 0.5));
        double y = 65 + h, v = 0;
        while (y + (v - 0.08) * 0.98 > 65) {
            v = (v - 0.08) * 0.98;
            y += v;
            p.move(0.5, y, 0.5, 0f, 35f, false);
        }
        double f = p.getFallDistance();
        double bonus = f <= 3 ? 4 * f : f <= 8 ? 12 + 2 * (f - 3) : 22 + (f - 8);
        server.fire(new EntityDamageByEntityEvent(p, target, DamageCause.ENTITY_ATTACK, 9 + bonus + 0.5 * density * f));
        p.setFallDistance(0);                            // a smash hit cancels the fall damage
        if (p.isOnline()) p.move(0.5, 65, 0.5, true);
    }

    @Test
    void maceHitsBeyondTheFallAreFlaggedButARealFallHitIsNot() {
        StandInPlayer p = joinAll("Smasher")[0];
        StandInEntity zombie = server.call(() -> server.spawnLiving(new Location(server.world(), 0.5, 65, 2.0)));
        p.getInventory().setItemInMainHand(new ItemStack(Material.MACE));
        // Drop 1.4 blocks (vanilla free fall, looking at the zombie) and crit it on the way down, fallen ~0.8:
        // 6 x 1.5 = 9 passes only through the check's mid-air x1.5 (a smash bonus needs a fall over 1.5).
        p.teleport(new Location(server.world(), 0.5, 66.4, 0.5));
        double y = 66.4, v = 0;
        for (int t = 0; y > 65; t++) {
            v = (v - 0.08) * 0.98;
            y = Math.max(65, y + v);
            p.move(0.5, y, 0.5, 0f, 35f, y == 65);
            if (t == 3) assertTrue(p.attack(zombie).getDamage() > 8.9, "no crit");
        }
        server.run(() -> server.plugin().getConfig().set("checks.mace", false));
        for (double h : new double[]{6.5, 7, 8}) smash(p, zombie, h, 0);   // check off: no hit is judged
        server.run(() -> server.plugin().getConfig().set("checks.mace", true));
        for (double h : new double[]{6.5, 7, 8}) smash(p, zombie, h, 0);   // ~29 damage after a 7-block fall
        for (double h : new double[]{10, 11, 13}) smash(p, zombie, h, 5);  // Density V: raw damage well above 50
        assertNotPunished(p);

        for (int i = 0; i < 3; i++) {                    // 40 damage standing on the ground; the third bans
            assertTrue(p.isOnline(), "banned before the third flagged hit");
            server.fire(new EntityDamageByEntityEvent(p, zombie, DamageCause.ENTITY_ATTACK, 40));
            server.tick(12);
        }
        assertPunished(p, "MaceDamage[Impossible]");
    }

    @Test
    void timerFlagsFortyMovesPerSecondButNotTwenty() {
        StandInPlayer p = joinAll("Ticker")[0];
        walk(p, 0.05, 0, 40);                             // 20 moves per second for two seconds
        for (int i = 0; i < 4 && p.isOnline(); i++) {     // a client stalling at 3 frames a second: six moves per frame
            server.run(() -> {
                for (int k = 0; k < 6 && p.isOnline(); k++) {
                    if (k > 0) sleep(2);
                    Location l = p.getLocation();
                    p.move(l.getX() + 0.05, l.getY(), l.getZ(), true);
                }
            });
            server.tick(5);
        }
        walk(p, 0.05, 0, 20);
        assertNotPunished(p);
        // A sped-up client: its moves arrive every 25 ms, so the main thread handles one, then the next 25 ms later.
        for (int i = 0; i < 80 && p.isOnline(); i++) {
            server.run(() -> {
                for (int k = 0; k < 2 && p.isOnline(); k++) {
                    if (k == 1) sleep(25);
                    Location l = p.getLocation();
                    p.move(l.getX() + 0.05, l.getY(), l.getZ(), true);
                }
            });
        }
        assertPunished(p, "Timer[");
    }

    @Test
    void boatFlyingUpIsPunishedButBoatingOnWaterIsNot() {
        StandInPlayer p = joinAll("Sailor")[0];
        server.run(() -> server.world().fill(10, 64, 10, 30, 64, 12, Material.WATER));
        StandInBoat boat = server.call(() -> server.spawnBoat(new Location(server.world(), 11, 64.5, 11)));
        p.setVehicle(boat);
        for (int i = 0; i < 30; i++) {                    // paddling along the pool at 0.4 per tick
            double x = 11 + 0.4 * i;
            server.run(() -> boat.teleport(new Location(server.world(), x, 64.5, 11)));
        }
        server.run(() -> server.world().getBlockAt(3, 64, 11).setType(Material.AIR));
        server.run(() -> boat.teleport(new Location(server.world(), 4.3, 65, 11))); // resting on the floor, a hole to the west
        server.tick(8);
        server.run(() -> server.world().fill(2, 65, 13, 4, 67, 16, Material.STONE));
        server.run(() -> boat.teleport(new Location(server.world(), 5.6, 68, 14.5))); // off a ledge three blocks high
        for (int n = 1; n <= 12; n++) {
            double x = 5.6 + 0.1 * n, y = Math.max(65, 68 - 0.02 * n * (n + 1));
            server.run(() -> boat.teleport(new Location(server.world(), x, y, 14.5)));
        }
        assertNotPunished(p);
        for (int i = 1; i < 20 && p.isOnline(); i++) {    // rising 0.3 per tick out of the water
            double y = 64.5 + 0.3 * i;
            server.run(() -> boat.teleport(new Location(server.world(), 23, y, 11)));
        }
        server.tick(3);
        assertPunished(p, "BoatFly[Up]");
    }

    @Test
    void clickTpBlinkAndFarInteractPunishedButWalkingAndNearClicksAreNot() {
        StandInPlayer[] ps = joinAll("Walker", "Clicker");
        StandInPlayer walker = ps[0], clicker = ps[1];
        walk(walker, 0, 0.25, 10);
        server.fire(new PlayerInteractEvent(clicker, Action.RIGHT_CLICK_BLOCK, server.world().getBlockAt(0, 64, 3)));
        assertNotPunished(walker);
        assertNotPunished(clicker);
        server.run(() -> server.plugin().getConfig().set("checks.clicktp", false));   // check switched off
        server.fire(new PlayerInteractEvent(clicker, Action.RIGHT_CLICK_BLOCK, server.world().getBlockAt(0, 64, -12)));
        server.tick(2);
        assertNotPunished(clicker);
        server.run(() -> server.plugin().getConfig().set("checks.clicktp", true));

        Location l = walker.getLocation();
        walker.move(l.getX(), l.getY(), l.getZ() + 4, true);   // ground to ground, 4 blocks in one move
        assertPunished(walker, "ClickTp[Blink]");

        server.fire(new PlayerInteractEvent(clicker, Action.RIGHT_CLICK_BLOCK, server.world().getBlockAt(0, 64, -12)));
        server.tick(2);
        assertPunished(clicker, "ClickTp[Distance]");
    }
}
