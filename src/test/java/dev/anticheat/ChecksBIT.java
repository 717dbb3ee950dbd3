package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;
import standin.StandInPlayer;

/** Check jobs 22-27: Combat simulation, Crit, ElytraFlight, FastLadder, ImpossibleSprint, InventoryAttack. */
class ChecksBIT extends ServerTestBase {

    private StandInEntity zombie(double x, double z) {
        return server.spawnLiving(new Location(server.world(), x, 65, z));
    }

    /** Up to max moves by (dx, dy, dz), one per tick, while the player is online. */
    private void moveWhileOnline(StandInPlayer p, int max, double dx, double dy, double dz, boolean onGround) {
        for (int n = 0; n < max && p.isOnline(); n++) {
            Location l = p.getLocation();
            try {
                p.move(l.getX() + dx, l.getY() + dy, l.getZ() + dz, onGround);
            } catch (IllegalStateException kickedMeanwhile) {
                break; // kicked by a ban handed to the main thread
            }
        }
    }

    /** Job 22: hits on two targets at a human pace, and sword sweeps over three zombies, pass; a kill aura hitting three entities around in one tick is banned. */
    @Test
    void combatSimulationMultiAura() {
        StandInPlayer alex = server.join("Alex");
        StandInPlayer p = joinPastGrace("Steve");
        alex.teleport(new Location(server.world(), 10.5, 65, 0.5));
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        StandInEntity swept = zombie(10.5, 2.5), sweptLeft = zombie(11.3, 2.7), sweptRight = zombie(9.7, 2.7);
        for (int i = 0; i < 2; i++) {
            server.run(() -> {
                alex.attack(swept);
                server.fire(new EntityDamageByEntityEvent(alex, sweptLeft, DamageCause.ENTITY_SWEEP_ATTACK, 1));
                server.fire(new EntityDamageByEntityEvent(alex, sweptRight, DamageCause.ENTITY_SWEEP_ATTACK, 1));
            });
            server.tick(14);
        }
        assertNotPunished(alex);
        StandInEntity front = zombie(0.5, 2.5), left = zombie(2.5, 0.5), behind = zombie(-1.5, 0.5);
        p.attack(front);
        server.tick(12);
        p.move(0.5, 65, 0.5, -90, 0, true); // turns to the second target
        p.attack(left);
        server.tick(12);
        assertNotPunished(p);

        server.run(() -> { p.attack(front); p.attack(left); p.attack(behind); });
        server.tick(2);
        assertPunished(p, "Combat[MultiAura]");
        assertTrue(server.log().stream().anyMatch(l -> l.contains("| Combat | (raw: Combat[")), "alert names the check");
    }

    /** Job 22: snapping 20 and 50 degrees straight onto a new zombie each hit, and hitting through a cobweb, are banned. */
    @Test
    void combatSimulationSnapAimAndWebHit() {
        StandInPlayer alex = server.join("Alex");
        StandInPlayer steve = joinPastGrace("Steve");
        int[] gaps = {8, 11, 9, 13, 10, 14, 12, 15, 9};
        float yaw = 0;
        for (int i = 0; i < 9 && steve.isOnline(); i++) {
            yaw += i == 0 ? 0 : i % 2 == 1 ? 20 : 50;
            double rad = Math.toRadians(yaw);
            StandInEntity target = zombie(0.5 - 2 * Math.sin(rad), 0.5 + 2 * Math.cos(rad));
            steve.move(0.5, 65, 0.5, yaw, 15, true);
            steve.attack(target);
            server.tick(gaps[i]);
        }
        assertPunished(steve, "Combat[SnapAim]");

        server.run(() -> server.world().fill(0, 66, -1, 0, 66, -1, Material.COBWEB));
        StandInEntity behindWeb = zombie(0.5, -1.5);
        alex.move(0.5, 65, 0.5, 180, 0, true);
        for (int i = 0; i < 4 && alex.isOnline(); i++) {
            alex.attack(behindWeb);
            server.tick(gaps[i]);
        }
        assertPunished(alex, "Combat[WebHit]");
    }

    /**
     * Job 22: honest play passes: sword hits at 0.8 cooldown, an axe hit just after blocking a zombie's hit, fully drawn Power I
     * arrows, turning left onto each zombie a little past it, and hits on a hovering ghast's near side.
     */
    @Test
    void combatSimulationHonestPlay() {
        StandInPlayer steve = server.join("Steve"), alex = server.join("Alex"), dana = server.join("Dana"),
                gil = server.join("Gil");
        StandInPlayer jo = joinPastGrace("Jo");
        int[] gaps = {8, 11, 9, 13, 10, 14, 12, 15, 9};
        steve.teleport(new Location(server.world(), -19.5, 65, 0.5));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        steve.setAttackCooldown(0.8f);
        StandInEntity hit = zombie(-19.5, 2.5);
        for (int i = 0; i < 4; i++) {
            steve.attack(hit);
            server.tick(gaps[i]);
        }

        alex.teleport(new Location(server.world(), -9.5, 65, 0.5));
        alex.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        StandInEntity attacker = zombie(-9.5, -0.5);
        for (int i = 0; i < 5; i++) {
            alex.setBlocking(true);
            server.fire(new EntityDamageByEntityEvent(attacker, alex, DamageCause.ENTITY_ATTACK, 3)); // a zombie's hit on the shield
            alex.setBlocking(false);
            server.tick(2);
            alex.attack(zombie(-9.5, 2.5));
            server.tick(20 + gaps[i]);
        }

        jo.teleport(new Location(server.world(), 10.5, 65, 0.5));
        ItemStack bow = new ItemStack(Material.BOW);
        bow.addEnchantment(Enchantment.POWER, 1);
        jo.getInventory().setItemInMainHand(bow);
        StandInEntity shot = zombie(10.5, 8.5);
        for (int i = 0; i < 4; i++) {
            var arrow = server.spawnArrow(jo.getEyeLocation(), jo);
            arrow.setCritical(true);
            server.fire(new EntityDamageByEntityEvent(arrow, shot, DamageCause.PROJECTILE, 12)); // 3 x (2 + 1) and a crit's 0-5
            server.tick(gaps[i] + 10);
        }

        dana.teleport(new Location(server.world(), 20.5, 65, 0.5));
        float yaw = 160;
        int[] turns = {8, 13, 9, 12, 10, 11};
        for (int i = 0; i < 33 && dana.isOnline(); i++) {
            yaw -= i == 0 ? 0 : turns[i % 6];
            double rad = Math.toRadians(yaw + 10);
            StandInEntity target = zombie(20.5 - 2 * Math.sin(rad), 0.5 + 2 * Math.cos(rad));
            dana.move(20.5, 65, 0.5, yaw, 15, true);
            dana.attack(target);
            server.tick(gaps[i % 9]);
        }

        gil.teleport(new Location(server.world(), 30.5, 65, 0.5));
        StandInEntity ghast = server.spawnGhast(new Location(server.world(), 32.4, 66, 3.5));
        for (int i = 0; i < 4; i++) {
            gil.attack(ghast);
            server.tick(gaps[i]);
        }
        assertNotPunished(steve);
        assertNotPunished(alex);
        assertNotPunished(jo);
        assertNotPunished(dana);
        assertNotPunished(gil);
    }

    /** Job 23: a crit from a real jump passes; a crit with the feet kept on the block (tiny offset packets) is banned. */
    @Test
    void critOnGround() {
        StandInPlayer alex = server.join("Alex");
        StandInPlayer p = joinPastGrace("Steve");
        StandInEntity target = zombie(0.5, 2.5);
        double[] jump = {65.42, 65.7532, 66.0013, 66.1661, 66.2492, 66.2522, 66.1767};
        for (double y : jump) p.move(0.5, y, 0.5, false);
        p.attack(target); // falling: a vanilla crit
        assertNotPunished(p);
        for (double y : new double[]{66.0244, 65.7967, 65.4952, 65.1213}) p.move(0.5, y, 0.5, false);
        p.move(0.5, 65, 0.5, true);
        server.tick(10); // five and more ticks on the ground

        p.move(0.5, 65.01, 0.5, false);
        p.move(0.5, 65.0, 0.5, false);
        p.attack(target);
        server.tick(2);
        assertPunished(p, "Crit");

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);  // the same on-ground crit with Sharpness V: 7 x 1.5 + 3
        sword.addEnchantment(Enchantment.SHARPNESS, 5);
        alex.getInventory().setItemInMainHand(sword);
        alex.move(0.5, 65.01, 0.5, false);
        alex.move(0.5, 65.0, 0.5, false);
        alex.attack(target);
        server.tick(2);
        assertPunished(alex, "Crit");
    }

    /** Joins a player, drops it from 90 for three ticks and opens the elytra. */
    private StandInPlayer startGliding() {
        StandInPlayer p = joinPastGrace("Steve");
        p.teleport(new Location(server.world(), 0.5, 90, 0.5));
        p.move(0.5, 89.9216, 0.5, false);
        p.move(0.5, 89.7664, 0.5, false);
        p.move(0.5, 89.5359, 0.5, false);
        p.setGliding(true);
        return p;
    }

    /** Job 24: a descending glide passes; gliding on without losing height (hover) is banned. */
    @Test
    void elytraFlight() {
        StandInPlayer p = startGliding();
        moveWhileOnline(p, 32, 0, -0.2, 0.3, false); // under 7 b/s, the Timer check's speed limit
        assertNotPunished(p);

        moveWhileOnline(p, 110, 0, 0, 0.3, false);
        server.tick(3);
        assertPunished(p, "ElytraFlight[Hover]");
    }

    /** Job 24: a glide through a lag spike passes; hovering while right-clicking with an empty hand is banned. */
    @Test
    void elytraFlightLagAndClicks() {
        StandInPlayer p = startGliding();
        moveWhileOnline(p, 12, 0, -0.2, 0.3, false);
        server.run(() -> sleep(2000));               // the checks skip while the spike is in the 40-tick TPS average
        moveWhileOnline(p, 60, 0, -0.2, 0.3, false);
        assertNotPunished(p);

        for (int i = 0; i < 3; i++) {                // no rocket in hand
            server.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, null));
            moveWhileOnline(p, 40, 0, 0, 0.3, false);
        }
        server.tick(3);
        assertPunished(p, "ElytraFlight[Hover]");
    }

    /** Job 25: climbing at 0.2 a move passes, and a slow move takes one back; three net 0.4 moves up a ladder are banned. */
    @Test
    void fastLadder() {
        server.run(() -> server.world().fill(0, 65, 0, 0, 75, 0, Material.LADDER));
        StandInPlayer p = joinPastGrace("Steve");
        moveWhileOnline(p, 8, 0, 0.2, 0, false);
        for (double dy : new double[]{0.4, 0.4, 0.2, 0.4}) moveWhileOnline(p, 1, 0, dy, 0, false);
        assertNotPunished(p);

        moveWhileOnline(p, 1, 0, 0.4, 0, false);
        assertPunished(p, "FastLadder");
    }

    /** Job 26: sprinting with food, and blocking for under five moves at a time, pass; sprinting on while blocking is banned. */
    @Test
    void impossibleSprint() {
        StandInPlayer p = joinPastGrace("Steve");
        p.setSprinting(true);
        moveWhileOnline(p, 12, 0, 0, 0.25, true);
        p.setBlocking(true);
        moveWhileOnline(p, 4, 0, 0, 0.25, true);
        p.setBlocking(false);
        moveWhileOnline(p, 1, 0, 0, 0.25, true);
        p.setBlocking(true);
        moveWhileOnline(p, 4, 0, 0, 0.25, true);
        assertNotPunished(p);

        moveWhileOnline(p, 30, 0, 0, 0.25, true);
        assertPunished(p, "ImpossibleSprint");
    }

    /** Job 27: attacking after closing a chest, or within 100 ms of opening one, passes; attacking with a chest open longer is banned. */
    @Test
    void killauraInventory() {
        StandInPlayer p = joinPastGrace("Steve");
        StandInEntity target = zombie(0.5, 2.5);
        p.openInventory(InventoryType.CHEST);
        server.tick(4);
        p.closeInventory();
        p.attack(target);
        server.tick(20);
        server.run(() -> { p.openInventory(InventoryType.CHEST); p.attack(target); });
        assertNotPunished(p);

        server.tick(4);
        p.attack(target);
        server.tick(2);
        assertPunished(p, "KillauraInventory");
        assertTrue(server.log().stream().anyMatch(l -> l.contains("| Killaura | (raw: Killaura")), "alert names the check");
    }
}
