package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;
import standin.StandInPlayer;

/** Checks 28-34: InventoryWalk, Jetpack, ZeroHungerSprint, SleepMovement, Step, Spider, NoFall, TriggerBot, VClip. */
class ChecksCIT extends ServerTestBase {

    /** Vanilla airborne motion: one move per tick from (x, y, z) with speed vy, landing on floorY once falling. */
    double airborne(StandInPlayer p, double x, double y, double z, double dx, double vy, double floorY) {
        while (true) {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            x += dx;
            boolean land = vy < 0 && y <= floorY;
            if (!mv(p, x, land ? floorY : y, z, land) || land) return x;
        }
    }

    /** A move packet, next tick; none once the player is gone (a ban may land between two ticks). */
    boolean mv(StandInPlayer p, double x, double y, double z, boolean onGround) {
        return server.call(() -> p.isOnline() && p.move(x, y, z, onGround));
    }

    /** Stands the player on a fresh spot (teleport) and waits out the teleport grace. */
    void placeAt(StandInPlayer p, double x, double y, double z) {
        p.teleport(new Location(server.world(), x, y, z));
        server.run(() -> p.setOnGround(true));
        sleep(2100);
    }

    void click(StandInPlayer p) {
        server.fire(new InventoryClickEvent(p, () -> InventoryType.CHEST));
    }

    @Test
    void inventoryWalk() {
        StandInPlayer p = joinPastGrace("Steve");
        for (int i = 1; i <= 5; i++) mv(p, 0.5 + 0.2 * i, 65, 0.5, true); // walking, inventory closed
        p.openInventory(InventoryType.CHEST);                             // opened mid-stride
        server.tick(1);
        server.run(() -> { mv(p, 1.7, 65, 0.5, true); click(p); });       // a last step and a click inside the settle
        p.openInventory(InventoryType.CHEST);
        server.tick(10);                                                  // past the 300 ms settle
        click(p);                                                         // standing still while sorting
        p.closeInventory();
        mv(p, 1.7, 65, 0.5, true);
        StandInPlayer v = joinPastGrace("Vic");                           // at spawn, 1.2 west of Steve
        v.openInventory(InventoryType.CHEST);
        server.tick(10);
        p.move(1.7, 65, 0.5, 90f, 0f, true);                              // Steve turns to Vic and hits him
        p.attack(v);
        double x = 0.5, y = 65, vx = v.getVelocity().getX(), vy = v.getVelocity().getY();
        for (int i = 0; i < 12; i++) {                                    // knocked back with the chest open: drag and gravity
            x += vx; y += vy; vy = (vy - 0.08) * 0.98;
            boolean ground = y <= 65;
            if (ground) { y = 65; vy = 0; }
            vx *= ground ? 0.546 : 0.91;
            double cx = x, cy = y;
            server.run(() -> { mv(v, cx, cy, 0.5, ground); click(v); });  // still sorting the chest
        }
        server.tick(2);
        assertNotPunished(v);
        assertNotPunished(p);

        p.openInventory(InventoryType.CHEST);
        server.tick(10);
        for (int i = 1; i <= 3; i++) mv(p, 1.5 + 0.2 * i, 65, 0.5, true); // walking with it open
        server.tick(2);
        assertPunished(p, "InventoryWalk");

        // the click path: a click right after a move, in the same tick before the tick task polls
        StandInPlayer a = joinPastGrace("Alex");
        a.openInventory(InventoryType.CHEST);
        server.tick(10);
        server.run(() -> { mv(a, 0.8, 65, 0.5, true); click(a); });
        assertPunished(a, "InventoryWalk moved=");
    }

    @Test
    void jetpack() {
        StandInPlayer p = joinPastGrace("Steve");
        airborne(p, 0.5, 65, 0.5, 0, 0.42, 65);                           // a normal jump
        server.run(() -> server.world().fill(1, 56, 0, 1, 64, 0, Material.LAVA));
        mv(p, 0.8, 65, 0.5, true);
        for (int i = 1; i <= 30; i++) mv(p, 1.1, 65 - 0.02 * i, 0.5, false); // sinking slowly through lava
        server.tick(5);
        assertNotPunished(p);
        placeAt(p, 0.5, 65, 0.5);

        double y = 65;
        for (int i = 0; i < 14; i++) mv(p, 0.5, y += 0.2, 0.5, false);    // steady climb in mid-air
        server.tick(3);
        assertPunished(p, "Jetpack");
    }

    @Test
    void zeroHungerSprint() {
        StandInPlayer p = joinPastGrace("Steve");
        server.run(() -> p.setSprinting(true));
        for (int i = 1; i <= 4; i++) mv(p, 0.5 + 0.25 * i, 65, 0.5, true); // sprinting with food
        assertNotPunished(p);

        server.run(() -> p.setFoodLevel(0));                              // sprinting on an empty bar
        mv(p, 1.75, 65, 0.5, true);
        mv(p, 2.0, 65, 0.5, true);
        server.tick(2);
        assertPunished(p, "ZeroHungerSprint");
    }

    @Test
    void sleepMovement() {
        StandInPlayer p = joinPastGrace("Steve");
        server.world().setBlock(1, 65, 0, Material.RED_BED);
        server.run(() -> p.setSleeping(true));
        server.fire(new PlayerBedEnterEvent(p, BedEnterResult.OK));
        sleep(700);
        mv(p, 0.5, 65, 0.5, true);                                        // lying still
        server.run(() -> p.setSleeping(false));
        server.fire(new PlayerBedLeaveEvent(p));
        mv(p, 0.7, 65, 0.5, true);                                        // getting up and walking off
        assertNotPunished(p);

        server.run(() -> p.setSleeping(true));
        server.fire(new PlayerBedEnterEvent(p, BedEnterResult.OK));
        sleep(700);
        mv(p, 0.9, 65, 0.5, true);                                        // moving while asleep
        server.tick(2);
        assertPunished(p, "SleepMovement");
    }

    @Test
    void step() {
        StandInPlayer p = joinPastGrace("Steve");
        for (int i = 0; i < 8; i++) server.world().fill(2 + i, 64, -2, 2 + i, 65 + i, 2, Material.STONE); // full-block stairs, top 66 + i
        server.world().fill(-2, 65, 0, -4, 65, 0, Material.STONE);        // half-block stairs west: bed (9/16), block, bed on a block, two blocks
        server.world().setBlock(-1, 65, 0, Material.RED_BED);
        server.world().setBlock(-3, 66, 0, Material.RED_BED);
        server.world().setBlock(-4, 66, 0, Material.STONE);
        double[] tops = {65, 65.5625, 66, 66.5625, 67};
        for (int k = 1; k <= 34; k++) {                                   // walking up them and back down
            double b = 0.5 - 0.2 * Math.min(k, 34 - k);
            mv(p, b, tops[(int) Math.min(4, Math.ceil(0.3 - b))], 0.5, true);
        }
        double x = 0.5;
        for (int k = 0; k < 4; k++) mv(p, x += 0.2, 65, 0.5, true);
        for (int i = 0; i < 4; i++) {                                     // jumping up the first four
            x = airborne(p, x, 65 + i, 0.5, 0.1, 0.42, 66 + i);
            mv(p, x += 0.1, 66 + i, 0.5, true);
        }
        server.tick(5);
        assertNotPunished(p);

        while (x < 9.9) mv(p, x += 0.2, 64 + Math.floor(x), 0.5, true);   // stepping up the rest, never leaving the ground
        server.tick(2);
        assertPunished(p, "Step");

        StandInPlayer a = joinPastGrace("Alex");                          // the same stairs in a cave
        server.world().fill(0, 65, 4, 9, 75, 6, Material.CAVE_AIR);
        for (int i = 0; i < 8; i++) server.world().fill(2 + i, 64, 4, 2 + i, 65 + i, 6, Material.STONE);
        placeAt(a, 0.5, 65, 5.5);
        x = 0.5;
        while (x < 9.9) mv(a, x += 0.2, 64 + Math.floor(x), 5.5, true);
        server.tick(2);
        assertPunished(a, "Step");
    }

    @Test
    void spider() {
        StandInPlayer p = joinPastGrace("Steve");
        server.world().fill(0, 65, 2, 2, 80, 2, Material.STONE);          // a wall south of the player
        server.world().fill(1, 65, 1, 1, 70, 1, Material.LADDER);         // with a ladder at x = 1
        placeAt(p, 1.5, 65, 1.5);
        double y = 65;
        for (int i = 0; i < 20; i++) mv(p, 1.5, y += 0.1176, 1.5, false); // climbing the ladder
        while (y > 65) mv(p, 1.5, y = Math.max(65, y - 0.15), 1.5, y == 65);
        server.tick(5);
        assertNotPunished(p);

        placeAt(p, 0.5, 65, 1.5);
        y = 65;
        for (int i = 0; i < 40; i++) mv(p, 0.5, y += (i % 2 == 0 ? 0.2 : 0.05), 1.5, false); // up the bare wall
        server.tick(2);
        assertPunished(p, "Spider");
    }

    @Test
    void noFall() {
        StandInPlayer p = joinPastGrace("Steve");
        server.world().fill(0, 65, 0, 0, 69, 0, Material.STONE);          // a 5-block pillar
        placeAt(p, 0.5, 70, 0.5);
        airborne(p, 0.5, 70, 0.5, 0.3, -0.0784, 65);                      // walk off, land, take damage
        server.tick(6);
        assertTrue(p.getHealth() < 20, "no fall damage");
        for (int i = 0; i < 5; i++) server.world().fill(2 + i, 65, -3, 2 + i, 69 - i, -3, Material.STONE); // stairs from 70 down to 65
        server.world().setBlock(2, 70, -3, Material.SHORT_GRASS);
        placeAt(p, 2.5, 70, -2.5);
        p.startBreaking(server.world().getBlockAt(2, 70, -3));            // cuts the grass at its feet
        for (double x = 2.5, y = 70; x < 7.7; ) {                         // walks down, half a block a tick, grounded
            x += 0.25;
            y = Math.max(Math.max(65, 72 - Math.floor(x - 0.3)), y - 0.5);
            mv(p, x, y, -2.5, true);
        }
        airborne(p, 7.75, 65, -2.5, 0, 0.42, 65);                         // and a small hop
        server.tick(6);
        assertNotPunished(p);

        placeAt(p, 0.5, 70, 0.5);
        double y = 70, vy = -0.0784, x = 0.5;
        while (y > 65) {                                                  // same fall, never telling the server it landed
            y = Math.max(65, y + vy);
            vy = (vy - 0.08) * 0.98;
            mv(p, x += 0.3, y, 0.5, false);
        }
        server.tick(6);
        assertPunished(p, "NoFall");
    }

    @Test
    void triggerBot() {
        StandInPlayer p = joinPastGrace("Steve");
        server.run(() -> p.move(0.5, 65, 0.5, 0f, 15f, true));            // facing the zombie, eyes on its legs
        Location spot = new Location(server.world(), 0.5, 65, 2.5);
        StandInEntity zombie = server.spawnLiving(spot);
        Runnable hit = () -> { if (!p.isOnline()) return; zombie.teleport(spot); zombie.setHealth(20); p.attack(zombie); };
        for (int gap : new int[] {9, 5, 13, 7, 11, 6, 15, 8}) {           // uneven human gaps (ticks)
            server.run(hit);
            server.tick(gap);
        }
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        StandInEntity[] crowd = {server.spawnLiving(spot.clone().add(1, 0, 0)), server.spawnLiving(spot.clone().add(-1, 0, 0)),
                server.spawnLiving(spot.clone().add(0, 0, 1))};
        for (int gap : new int[] {7, 12, 9, 14, 6, 10, 8, 13}) {         // each sword hit also sweeps three mobs beside it
            server.run(() -> { hit.run(); for (StandInEntity m : crowd) server.fire(new EntityDamageByEntityEvent(p, m, DamageCause.ENTITY_SWEEP_ATTACK, 1)); });
            server.tick(gap);
        }
        assertNotPunished(p);

        for (int i = 0; i < 40 && p.isOnline(); i++) {                    // one hit every 4 ticks, like a machine
            server.run(hit);
            server.tick(3);
        }
        assertPunished(p, "TriggerBot");
    }

    @Test
    void vclip() {
        StandInPlayer p = joinPastGrace("Steve");
        server.world().fill(0, 65, 0, 0, 69, 0, Material.STONE);
        placeAt(p, 0.5, 70, 0.5);
        double x = airborne(p, 0.5, 70, 0.5, 0.3, -0.0784, 65);           // falling normally, 5 blocks
        airborne(p, x, 65, 0.5, 0, 0.42, 65);                             // and a jump
        server.tick(5);
        assertNotPunished(p);

        server.world().setBlock(2, 67, 0, Material.STONE);                // a ceiling over the player
        mv(p, 2.5, 65, 0.5, true);
        mv(p, 2.5, 68, 0.5, true);                                        // up through it in one move
        mv(p, 2.6, 68, 0.5, true);
        server.tick(2);
        assertPunished(p, "VClip");

        StandInPlayer a = joinPastGrace("Alex");
        placeAt(a, 0.5, 70, 0.5);
        mv(a, 0.5, 68, 0.5, true);                                        // down through the top of the pillar
        mv(a, 0.6, 68, 0.5, true);
        server.tick(2);
        assertPunished(a, "VClip");
    }
}
