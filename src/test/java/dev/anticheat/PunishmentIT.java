/*
 * Drives the built plugin through console commands, config edits and scripted player moves, then
 * reads the log, chat messages, ban lists and ban-history.yml to check what each punishment mode
 * and grace period does. Two movement helpers give known violations: blink reaches ClickTp's
 * threshold in one call, while accel adds only 2 of 3 VL, so punishing takes a second call in the
 * same session. The other helpers read results back: flags counts FLAG log lines by check-name
 * prefix, historyType reads a player's single history entry, and alerted looks for the in-game
 * alert text. Timed tests rely on sleep, so each wait must stay longer than the grace or cooldown
 * it outlasts.
 */
package dev.anticheat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import standin.DiscordReceiver;
import standin.DiscordRouting;
import standin.StandInPlayer;

/** Jobs 13-15: the flag alert, the punishment modes with their history, and the per-player state. */
class PunishmentIT extends ServerTestBase {

    /** A short step, then a 3-block step along the floor: ClickTp[Blink] (3 VL = threshold 3) at once. */
    private static void blink(StandInPlayer p) {
        Location l = p.getLocation();
        // The 0.1 step sets the previous distance that the log reports as prev=0.100; from spawn x
        // 0.5 the player reaches 0.6 and then 3.6, a 3.0-block step against the 2.5 threshold.
        p.move(l.getX() + 0.1, 65, l.getZ(), true);
        p.move(l.getX() + 3.1, 65, l.getZ(), true);
    }

    /** Ground steps of 1.0, 1.6 and 3.7 blocks: only ClickTp[Accel] (2 VL, threshold 3). */
    private static void accel(StandInPlayer p) {
        sleep(200); // past ClickTp's 150 ms flag cooldown
        double x = p.getLocation().getX();
        // Each x += step moves x on and passes the new value, so from x 0.5 the player lands at
        // 1.5, 3.1 and 6.8, and a second call carries on from 6.8.
        for (double step : new double[] {1.0, 1.6, 3.7}) p.move(x += step, 65, 0.5, true);
    }

    private void console(String line) {
        // A command the server reports as failed fails the test, with the command line as the
        // message.
        assertTrue(server.dispatch(server.console(), line), line);
    }

    private void config(String key, Object value) {
        server.run(() -> server.plugin().getConfig().set(key, value));
    }

    private long flags(String check) {
        // The match is by prefix after "(raw: ", so "ClickTp" counts both Blink and Accel lines
        // and "Speed" counts Speed[Fast] lines.
        return server.log().stream().filter(l -> l.contains(" FLAG: ") && l.contains("(raw: " + check)).count();
    }

    private String historyType(StandInPlayer p) {
        List<Map<?, ?>> entries = YamlConfiguration.loadConfiguration(dataFile("ban-history.yml"))
                .getMapList("history." + p.getUniqueId() + ".entries");
        // Exactly one entry is required, so a test calling this must punish the player once;
        // String.valueOf gives "null" if the entry has no type.
        assertEquals(1, entries.size(), entries::toString);
        return String.valueOf(entries.get(0).get("type"));
    }

    private static boolean alerted(StandInPlayer p) {
        // The § colour codes are part of the match, so any change to the alert's formatting breaks
        // this check.
        return p.messages().stream().anyMatch(m -> m.contains("§fCheater §7flagged for §cClick Teleport"));
    }

    // ── job 13 ─────────────────────────────────────────────────────────────────

    @Test
    void flagAlertGoesToChosenRecipientsConsoleAndDiscord() {
        DiscordReceiver discord = DiscordReceiver.start();
        try {
            // Installed before the webhook is configured; the embeds checked below are read back
            // from this receiver.
            DiscordRouting.install(discord.uri());
            console("discord-webhook https://discord.com/api/webhooks/1/abc");
            console("anticheat nickname Sentinel");
            console("anticheat punishments alerts");
            StandInPlayer staff = server.join("Staff");
            staff.grant("anticheat.admin");
            StandInPlayer op = server.join("Opal");
            op.setOp(true);
            StandInPlayer plain = server.join("Plain");
            StandInPlayer cheater = joinPastGrace("Cheater");

            blink(cheater); // alerts-recipient staff (default)
            // Under the default recipients both the anticheat.admin holder and the op get the
            // alert; the plain player and the cheater do not.
            assertTrue(alerted(staff) && alerted(op), "staff alert missing");
            assertTrue(staff.messages().stream().anyMatch(m -> m.startsWith("§8[§cSentinel§8] §c⚑ ")), staff.messages()::toString);
            assertFalse(alerted(plain) || alerted(cheater), "plain player alerted");
            // In the raw part, h=3.000 is the 0.6 to 3.6 step and prev=0.100 the step before it.
            assertTrue(server.log().contains("INFO [Sentinel] FLAG: Cheater | Click Teleport | (raw: "
                    + "ClickTp[Blink] h=3.000 prev=0.100 threshold=2.500)"), server.log()::toString);
            String embed = discord.awaitMessage(5000);
            assertNotNull(embed, "no Discord embed");
            assertTrue(embed.contains("\"title\":\"Sentinel Alert\"") && embed.contains("`Cheater`")
                    && embed.contains("ClickTp[Blink] h=3.000") && embed.contains("Player flagged by Sentinel"), embed);

            console("anticheat punishments alerts ops");
            // Clearing drops the first blink's alerts so they cannot satisfy the checks for the
            // new recipient mode.
            List.of(staff, op, plain, cheater).forEach(StandInPlayer::clearMessages);
            sleep(400); // past the Discord per-player cooldown
            blink(cheater);
            assertTrue(alerted(op), "op not alerted");
            assertFalse(alerted(staff) || alerted(plain), "non-op alerted");
            assertNotNull(discord.awaitMessage(5000), "no second embed");

            console("anticheat punishments alerts all");
            // Turned off only before the third blink, so the first two embeds still arrive.
            config("discord.send-on-flag", false);
            sleep(400);
            blink(cheater);
            assertTrue(alerted(plain) && alerted(cheater), "alert to all missing");
            // One FLAG line per blink: the log line is written in each recipient mode.
            assertEquals(3, flags("ClickTp[Blink]"));
            assertNull(discord.awaitMessage(1500), "posted with send-on-flag false");
        } finally {
            // In finally so the receiver stops even when an assertion fails.
            discord.stop();
        }
    }

    // ── job 14 ─────────────────────────────────────────────────────────────────

    @Test
    void tempBanBansNameAndIpForConfiguredDaysAndRefusesRejoin() {
        console("anticheat punishments ban 30d");
        // The kick reason and the expiry below both follow this 7, not the 30d given to the
        // command.
        config("ban.duration-days", 7);
        StandInPlayer p = joinPastGrace("Cheater");
        String ip = p.getAddress().getAddress().getHostAddress();
        blink(p);
        assertPunished(p, "ClickTp[Blink]");
        assertTrue(p.getKickReason().contains("Banned for 7 days: §fClickTp[Blink]"), p.getKickReason());
        // 7 × 86,400,000 ms = 604,800,000 ms; each expiry must land within 60,000 ms of that,
        // measured from now.
        long week = 7 * 86_400_000L;
        for (BanList.Type type : List.of(BanList.Type.NAME, BanList.Type.IP)) {
            // The NAME list is keyed by player name, the IP list by the address the player joined
            // from.
            BanEntry ban = Bukkit.getBanList(type).getBanEntry(type == BanList.Type.IP ? ip : "Cheater");
            assertNotNull(ban, type + " ban missing");
            assertEquals(week, ban.getExpiration().getTime() - System.currentTimeMillis(), 60_000, type + " expiry");
        }
        // A refused join gives null, and the refusal is recorded with the ban message.
        assertNull(server.join("Cheater"));
        assertTrue(server.refusals().get(0).startsWith("Cheater: You are banned"), server.refusals()::toString);
        assertEquals("BAN_TEMP", historyType(p));
    }

    @Test
    void permanentBanHasNoExpiryAndSkipsIpWhenIpBanOff() {
        console("anticheat punishments ban permanent");
        config("ban.ip-ban", false);
        StandInPlayer p = joinPastGrace("Cheater");
        String ip = p.getAddress().getAddress().getHostAddress();
        blink(p);
        assertPunished(p, "ClickTp[Blink]");
        assertTrue(p.getKickReason().contains("Permanently banned"), p.getKickReason());
        assertNull(Bukkit.getBanList(BanList.Type.NAME).getBanEntry("Cheater").getExpiration());
        // With ban.ip-ban false the address stays off the IP list.
        assertFalse(Bukkit.getBanList(BanList.Type.IP).isBanned(ip));
        assertEquals("BAN_PERMANENT", historyType(p));
    }

    @Test
    void kickModeKicksWithoutBan() {
        console("anticheat punishments kick");
        StandInPlayer p = joinPastGrace("Cheater");
        blink(p);
        assertTrue(flagged("ClickTp[Blink]"));
        assertFalse(p.isOnline());
        assertTrue(p.getKickReason().contains("Kicked for cheating"), p.getKickReason());
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).getBanEntries().isEmpty());
        assertTrue(Bukkit.getBanList(BanList.Type.IP).getBanEntries().isEmpty());
        assertNotNull(server.join("Cheater"));
        assertEquals("KICK", historyType(p));
    }

    @Test
    void alertModeOnlyAlerts() {
        console("anticheat punishments alerts");
        StandInPlayer p = joinPastGrace("Cheater");
        blink(p);
        assertTrue(flagged("ClickTp[Blink]"));
        assertTrue(p.isOnline());
        // No teleport back: 0.5 + 0.1 + 3.0 = 3.6 is where blink left the player.
        assertEquals(3.6, p.getLocation().getX(), 1e-9);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).getBanEntries().isEmpty());
        assertEquals("ALERT", historyType(p));
    }

    @Test
    void rubberbandSendsBackToLastSafeGroundedPosition() {
        console("anticheat punishments rubberband");
        StandInPlayer p = joinPastGrace("Cheater");
        blink(p); // 0.5 -> 0.6 (grounded, safe) -> 3.6 (flagged)
        assertTrue(flagged("ClickTp[Blink]"));
        assertTrue(p.isOnline());
        // 0.6 is the last grounded spot before the flagged step to 3.6.
        assertEquals(0.6, p.getLocation().getX(), 1e-9);
        assertEquals(65, p.getLocation().getY(), 1e-9);
        assertTrue(Bukkit.getBanList(BanList.Type.NAME).getBanEntries().isEmpty());
        assertEquals("RUBBERBAND", historyType(p));
    }

    // ── job 15 ─────────────────────────────────────────────────────────────────

    @Test
    void joinTeleportAndDamageGracesEndOnTime() {
        console("anticheat punishments alerts");
        StandInPlayer p = server.join("Cheater");
        blink(p); // inside the 3 s join grace
        // The "ClickTp" prefix counts every ClickTp flag, so the totals below add up across the
        // three graces.
        assertEquals(0, flags("ClickTp"));
        // 3.1 s outlasts the 3 s join grace.
        sleep(3100);
        blink(p);
        assertEquals(1, flags("ClickTp"));

        // Blink starts from x 0.5 again after this; the teleport opens a grace the test expects to
        // be over after 2.1 s.
        p.teleport(new Location(server.world(), 0.5, 65, 10.5));
        blink(p);
        assertEquals(1, flags("ClickTp"), "flagged inside the teleport grace");
        sleep(2100);
        blink(p);
        assertEquals(2, flags("ClickTp"));

        // A 1-point contact damage event opens a grace the test expects to be over after 1.6 s.
        server.fire(new EntityDamageEvent(p, DamageCause.CONTACT, 1));
        blink(p);
        assertEquals(2, flags("ClickTp"), "flagged inside the damage grace");
        sleep(1600);
        blink(p);
        assertEquals(3, flags("ClickTp"));
    }

    @Test
    void jumpGraceSkipsSpeedRightAfterLeavingGround() {
        console("anticheat punishments alerts");
        // A threshold of 1 lets a single fast airborne run produce a FLAG line.
        config("settings.speed-vl-threshold", 1);
        StandInPlayer p = joinPastGrace("Cheater");
        double x = 0.5;
        // a jump off the floor, then 0.7 blocks a tick through the air (airborne cap 0.57)
        for (double y : new double[] {65.42, 65.75, 66.0, 66.16}) p.move(x += 0.7, y, 0.5, false);
        assertEquals(0, flags("Speed"));
        sleep(600); // jump grace over: the same pace in the air is Speed[Fast]
        // Four more 0.7 steps at a fixed height take x from 4.0 to 6.1; the assertion wants
        // exactly one Speed[Fast] line from them.
        for (int i = 0; i < 4; i++) p.move(x += 0.7, 66.16, 0.5, false);
        assertEquals(1, flags("Speed[Fast]"), server.log()::toString);
    }

    @Test
    void quitDropsPerPlayerState() {
        StandInPlayer p = joinPastGrace("Cheater");
        accel(p); // ClickTp VL 2 of 3
        assertTrue(p.isOnline());
        // Quitting must discard the 2 VL; the rejoin below waits out a fresh join grace.
        p.quit();
        p = joinPastGrace("Cheater");
        accel(p); // VL starts again from 0: 2 of 3
        assertNotPunished(p);
        accel(p); // 4 of 3 without a quit in between
        // No mode was set, so the default temp ban applies, which assertPunished checks through
        // the name ban.
        assertPunished(p, "ClickTp[Accel]");
    }
}
