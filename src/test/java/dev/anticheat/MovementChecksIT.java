package dev.anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInWorld;

/** Fly/HFlight, SnowWalk and NoWeb: a cheating move sequence is punished, its legit counterpart is not. */
class MovementChecksIT extends ServerTestBase {

    /** Floor top at 65, plus a step block (top 66) under footprints in x 5.7..10.3. */
    private static double ground(double x) {
        // The step block fills x 6 to 10; widening that by 0.3 on each side, half the player's 0.6
        // width, gives 5.7 and 10.3.
        return x > 5.7 && x < 10.3 ? 66 : 65;
    }

    /** Vanilla gravity from vertical velocity v, 0.2 blocks/move along x, until landing. */
    private void air(StandInPlayer p, double v) {
        double x = p.getLocation().getX(), y = p.getLocation().getY();
        for (int i = 0; i < 40; i++) {
            x += 0.2;
            double next = y + v;
            v = (v - 0.08) * 0.98;
            // Lands only while falling (next < y) at or below the floor, so a rising move over the
            // step is not snapped onto it.
            if (next <= ground(x) && next < y) { p.move(x, ground(x), 0.5, true); return; }
            // At most 40 moves; a sequence that has not landed by then just stops.
            p.move(x, y = next, 0.5, false);
        }
    }

    private void walkTo(StandInPlayer p, double toX) {
        // Starts 0.2 past the current x and stays on the floor height at each step.
        for (double x = p.getLocation().getX() + 0.2; x <= toX; x += 0.2) p.move(x, ground(x), 0.5, true);
    }

    /** Joins, builds, optionally teleports into the build, then waits out the join and teleport graces. */
    private StandInPlayer setUp(String name, Runnable build, Location at) {
        StandInPlayer p = server.join(name);
        server.run(build);
        if (at != null) p.teleport(at);
        sleep(3100);
        return p;
    }

    @Test
    void levelFlightClaimingGroundIsHFlight() {
        StandInPlayer p = joinPastGrace("Flyer");
        double y = 65, v = 0.42;
        // Six jump moves, then level moves at that height while claiming ground.
        for (int i = 1; i <= 6; i++) { y += v; v = (v - 0.08) * 0.98; p.move(0.5 + 0.2 * i, y, 0.5, false); }
        for (int i = 7; i <= 40 && p.isOnline(); i++) p.move(0.5 + 0.2 * i, y, 0.5, true); // ground over air
        assertPunished(p, "HFlight[Level]");
    }

    @Test
    void risingPastAJumpIsFly() {
        StandInPlayer p = joinPastGrace("Riser");
        // Rises 0.3 per move while claiming ground, up to 74 after 30 moves.
        for (int i = 1; i <= 30 && p.isOnline(); i++) p.move(0.5, 65 + 0.3 * i, 0.5, true);
        assertPunished(p, "Fly[Ascend]");
    }

    @Test
    void jumpsStepUpAndLedgeDropAreNotFlagged() {
        StandInPlayer p = setUp("Jumper", () -> server.world().fill(6, 65, -2, 9, 65, 2, Material.STONE), null);
        air(p, 0.42);
        walkTo(p, 4.5);
        air(p, 0.42);          // onto the step block
        walkTo(p, 10.1);
        // -0.0784 is one gravity step from rest: (0 - 0.08) * 0.98.
        air(p, -0.0784);       // walks off its far edge
        assertNotPunished(p);
    }

    private void snowField() {
        StandInWorld w = server.world();
        // Stone with top 64 lies under powder snow filling y 64 to 65, so a sinking player stops
        // at 64.
        w.fill(2, 63, -2, 12, 63, 2, Material.STONE);
        w.fill(2, 64, -2, 12, 64, 2, Material.POWDER_SNOW);
    }

    @Test
    void walkingOnPowderSnowIsSnowWalk() {
        StandInPlayer p = setUp("Walker", this::snowField, null);
        // Stays at y 65 on top of the snow across x 2 to 12.
        for (double x = 0.7; x < 11 && p.isOnline(); x += 0.2) p.move(x, 65, 0.5, true);
        assertPunished(p, "SnowWalk[Surface]");
    }

    @Test
    void sinkingIntoPowderSnowIsNotFlagged() {
        StandInPlayer p = setUp("Sinker", this::snowField, null);
        double x = 0.5, y = 65;
        for (; x < 2.5; x += 0.2) p.move(x, 65, 0.5, true);
        // Sinks 0.06 for each 0.1 step forward, clamped at 64, where ground is first reported.
        for (; x < 6; x += 0.1) { y = Math.max(64, y - 0.06); p.move(x, y, 0.5, y == 64); }
        assertNotPunished(p);
    }

    private void webColumn() {
        // A single web column from y 65 to 69 at x 0, z 0.
        server.world().fill(0, 65, 0, 0, 69, 0, Material.COBWEB);
    }

    @Test
    void fallingThroughAWebAtAirSpeedIsNoWeb() {
        StandInPlayer p = setUp("Faller", this::webColumn, new Location(server.world(), 0.5, 68.5, 0.5));
        // Falls 0.4 per move through the web.
        for (double y = 68.1; y >= 65 && p.isOnline(); y -= 0.4) p.move(0.5, y, 0.5, false);
        assertPunished(p, "NoWeb[Vertical]");
    }

    @Test
    void fallingSlowlyThroughAWebIsNotFlagged() {
        StandInPlayer p = setUp("Drifter", this::webColumn, new Location(server.world(), 0.5, 68.5, 0.5));
        // Falls 0.06 per move, then lands at 65.
        for (double y = 68.44; y > 65; y -= 0.06) p.move(0.5, y, 0.5, false);
        p.move(0.5, 65, 0.5, true);
        assertNotPunished(p);
    }
}
