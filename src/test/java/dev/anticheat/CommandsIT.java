package dev.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.DiscordReceiver;
import standin.DiscordRouting;
import standin.StandInPlayer;
import standin.StandInServer;

/** Jobs 1-12: start/stop, /anticheat and /discord-webhook, driven through the plugin as the server loads it. */
class CommandsIT extends ServerTestBase {

    /**
     * A webhook-shaped URL for tests that only need a value which passes validation; job 1 checks
     * that its last path segment is masked in the log.
     */
    private static final String HOOK = "https://discord.com/api/webhooks/1/abc";

    /** Runs a command line and returns the raw replies it produced, one per line. */
    private String cmd(CommandSender sender, String line) {
        // Counts the sender's messages before dispatching, so only the lines this command added
        // are returned; e.g. 3 earlier messages and 2 new ones give subList(3, 5).
        int before = said(sender).size();
        // A dispatch that returns false fails the test, with the command line as the message.
        assertTrue(server.dispatch(sender, line), line);
        List<String> all = said(sender);
        return String.join("\n", all.subList(before, all.size()));
    }

    /** Like cmd, colour codes removed and runs of spaces squeezed. */
    private String plain(CommandSender sender, String line) { return strip(cmd(sender, line)); }

    /**
     * Drops § plus one colour or format code, then collapses repeated spaces; e.g.
     * "§8[§cAntiCheat§8]  §fX" becomes "[AntiCheat] X".
     */
    private static String strip(String s) { return s.replaceAll("§[0-9a-fk-or]", "").replaceAll(" +", " "); }

    /**
     * Players keep their own message list; any other sender is treated as the console.
     */
    private List<String> said(CommandSender sender) {
        return sender instanceof StandInPlayer p ? p.messages() : server.console().messages();
    }

    private CommandSender console() { return server.console(); }

    /**
     * Reloads the file on every call, so assertions see what was saved rather than the plugin's
     * in-memory config; a missing key gives null.
     */
    private Object disk(String file, String key) { return YamlConfiguration.loadConfiguration(dataFile(file)).get(key); }

    /**
     * True when any log line contains the text as a substring.
     */
    private boolean logHas(String text) { return server.log().stream().anyMatch(l -> l.contains(text)); }

    /**
     * Checks the condition before each 20 ms sleep and throws AssertionError after about 5 s; used
     * for replies that come back after the dispatch returns.
     */
    private static void await(BooleanSupplier cond, String what) {
        for (long end = System.currentTimeMillis() + 5000; !cond.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** A one-move 2-block upward clip followed by a level move: VClip flags it (VL 2 = threshold). */
    private static void vclip(StandInPlayer p) {
        // The location is captured once, so both moves target the same y + 2: the first rises 2
        // blocks and the second is a level move at that height.
        Location l = p.getLocation();
        p.move(l.getX(), l.getY() + 2, l.getZ(), false);
        // The online check skips the second move when the first already removed the player.
        if (p.isOnline()) p.move(l.getX(), l.getY() + 2, l.getZ(), false);
    }

    /** Back down to the floor in 1-block steps, then past VClip's 200 ms flag cooldown. */
    private static void land(StandInPlayer p) {
        // Steps y down by 1 while it stays above 65, then reports ground at 65; e.g. from 67 there
        // is one move at 66, then the landing at 65.
        Location l = p.getLocation();
        for (double y = l.getY() - 1; y > 65; y--) p.move(l.getX(), y, l.getZ(), false);
        p.move(l.getX(), 65, l.getZ(), true);
        // 250 ms clears the 200 ms cooldown, so a following vclip can flag again.
        sleep(250);
    }

    /**
     * The new server uses the plugin.jar system property, or target/AntiCheat.jar by default, on
     * the same data directory, so config and ban files carry over.
     */
    private void restart() {
        server.stop();
        server = StandInServer.start(new File(System.getProperty("plugin.jar", "target/AntiCheat.jar")), dir.toFile());
    }

    @Test // job 1
    void enableBannerCommandsListenersAndDisable() {
        // Default startup lines: temp-ban mode and no webhook; on failure the supplier prints the
        // whole log.
        assertTrue(logHas("[AntiCheat] Punishment mode: Temp ban (30d)"), () -> "" + server.log());
        assertTrue(logHas("[AntiCheat] Checks active: Fly, Speed, Reach, RangedReach, AirPlace, NoFall,"));
        assertTrue(logHas("[AntiCheat] Discord webhook: not configured"));
        assertFalse(logHas("Custom nickname active"));
        // both commands are bound to their executors
        assertTrue(plain(console(), "anticheat status").contains("Version: 1.0.0"));
        assertTrue(plain(console(), "discord-webhook status").contains("URL: Not set"));

        // Nickname and kick mode are set before Steve joins, so his flag is logged under Sentinel
        // and ends in a kick rather than a ban.
        cmd(console(), "anticheat nickname Sentinel");
        cmd(console(), "anticheat punishments kick");
        StandInPlayer steve = joinPastGrace("Steve");
        vclip(steve); // the listeners are registered: VClip flags, kick mode kicks
        assertTrue(logHas("[Sentinel] FLAG: Steve | Vertical Clip | (raw: VClip"), () -> "" + server.log());
        assertFalse(steve.isOnline());
        // Kick mode must not leave a name ban behind.
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
        cmd(console(), "discord-webhook " + HOOK);

        // The old server is kept because restart overwrites the field, and its log still has to
        // show the disable line.
        StandInServer old = server;
        restart();
        assertTrue(old.log().stream().anyMatch(l -> l.endsWith("[Sentinel] Disabled.")), () -> "" + old.log());
        assertTrue(logHas("[Sentinel] Enabled"), () -> "" + server.log());
        assertTrue(logHas("[Sentinel] Custom nickname active"));
        assertTrue(logHas("[Sentinel] Punishment mode: Kick only"));
        // The logged URL keeps its path with the last segment masked; the next line checks that
        // the token appears nowhere in the new log.
        assertTrue(logHas("[Sentinel] Discord webhook: https://discord.com/api/webhooks/1/***"));
        assertFalse(String.join("\n", server.log()).contains("/abc"), "token in the log");
    }

    @Test // job 2
    void helpAndNoPermission() {
        // An unknown subcommand must print exactly the same help as no arguments.
        String help = plain(console(), "anticheat");
        assertTrue(help.startsWith("--- AntiCheat Commands ---"), help);
        assertTrue(help.contains("/anticheat reload") && help.contains("/anticheat whitelist list"), help);
        assertEquals(help, plain(console(), "anticheat bogus"));

        StandInPlayer bob = server.join("Bob");
        // cmd rather than plain, so the colour codes of the denial reply are compared too.
        assertEquals("§8[§cAntiCheat§8] §cNo permission.", cmd(bob, "anticheat"));
        assertEquals("§8[§cAntiCheat§8] §cNo permission.", cmd(bob, "anticheat punishments kick"));
        assertEquals("§8[§cAntiCheat§8] §cNo permission.", cmd(bob, "discord-webhook " + HOOK));
        // Denied commands must leave the saved mode at temp and the webhook URL empty.
        assertEquals("temp", disk("config.yml", "punishment.mode"));
        assertEquals("", disk("config.yml", "discord.webhook-url"));
        // Once granted the permission, the player sees the same help as the console.
        bob.grant("anticheat.admin");
        assertEquals(help, plain(bob, "anticheat"));
    }

    @Test // jobs 3 and 4
    void statusAndReloadFromDisk() throws IOException {
        // One player online gives the "Online Players: 1" line.
        server.join("Steve");
        String status = plain(console(), "anticheat status");
        for (String line : List.of("--- AntiCheat Status ---", "Nickname: AntiCheat (default)", "Version: 1.0.0",
                "Punishment Mode: Temp ban (30d)", "IP Ban: true", "Proxy Check: false", "Debug Mode: false",
                "Discord Webhook: Disabled", "Online Players: 1", "Whitelisted: 0")) {
            assertTrue(status.contains(line), () -> line + " missing in\n" + status);
        }

        // Edits config.yml directly; the status on the next lines still shows the old mode until a
        // reload.
        File file = dataFile("config.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        cfg.set("punishment.mode", "permanent");
        cfg.set("ban.ip-ban", false);
        cfg.set("ban.proxy-check.enabled", true);
        cfg.set("debug.enabled", true);
        cfg.set("branding.nickname", "Warden");
        cfg.save(file);
        assertTrue(plain(console(), "anticheat status").contains("Temp ban (30d)"), "read before reload");

        // After the reload, every edited key shows in the status, and the custom nickname appears
        // in the header.
        assertEquals("[AntiCheat] Reloaded.", plain(console(), "anticheat reload"));
        String after = plain(console(), "anticheat status");
        for (String line : List.of("--- Warden Status ---", "Nickname: Warden (custom)", "Punishment Mode: Permanent ban",
                "IP Ban: false", "Proxy Check: true", "Debug Mode: true")) {
            assertTrue(after.contains(line), () -> line + " missing in\n" + after);
        }
    }

    @Test // job 5
    void nicknameShowSetRejectAndReset() {
        // With no nickname saved, the default name is shown.
        assertTrue(plain(console(), "anticheat nickname").contains("Current: AntiCheat (default AntiCheat)"));
        StandInPlayer steve = joinPastGrace("Steve");

        // The & codes are saved unchanged, while the chat prefix uses the § codes they map to;
        // with the colours stripped, the reply reads [My Server].
        assertTrue(plain(console(), "anticheat nickname &6My &eServer").contains("Nickname set to [My Server]"));
        assertEquals("&6My &eServer", disk("config.yml", "branding.nickname"));
        // whitelist list is used here only to read the message prefix.
        assertTrue(cmd(console(), "anticheat whitelist list").startsWith("§8[§6My §eServer§8] "));
        assertTrue(plain(console(), "anticheat nickname").contains("Current: My Server (custom)"));
        vclip(steve);
        assertTrue(logHas("[My Server] FLAG: Steve |"), () -> "" + server.log());

        // "&cA" has one visible character, so it is too short; 33 characters are too long; § and
        // line breaks are refused. None of these change the saved value.
        assertTrue(plain(console(), "anticheat nickname &cA").contains("too short"));
        assertTrue(plain(console(), "anticheat nickname " + "x".repeat(33)).contains("too long"));
        assertTrue(plain(console(), "anticheat nickname §cAB").contains("cannot contain line breaks or §"));
        assertTrue(plain(console(), "anticheat nickname Ab\ncd").contains("cannot contain line breaks or §"));
        assertEquals("&6My &eServer", disk("config.yml", "branding.nickname"));
        // colour codes do not count: 32 visible characters are allowed
        String longest = "&a" + "X".repeat(32);
        // "&a" plus 32 X is accepted because the colour code is not counted.
        cmd(console(), "anticheat nickname " + longest);
        assertEquals(longest, disk("config.yml", "branding.nickname"));
        assertTrue(cmd(console(), "anticheat whitelist list").startsWith("§8[§a" + "X".repeat(32) + "§8] "));

        // clear saves an empty string, and the prefix falls back to the default name.
        assertTrue(plain(console(), "anticheat nickname clear").contains("Nickname reset to default AntiCheat"));
        assertEquals("", disk("config.yml", "branding.nickname"));
        assertTrue(cmd(console(), "anticheat whitelist list").startsWith("§8[§cAntiCheat§8] "));
        assertTrue(plain(console(), "anticheat status").contains("Nickname: AntiCheat (default)"));
    }

    @Test // job 6
    void punishmentsShowAndEachModeSaved() {
        // Defaults on a fresh config: temp ban, alerts sent to staff.
        String show = plain(console(), "anticheat punishments");
        assertTrue(show.contains("Active mode: Temp ban (30d)") && show.contains("Alert recipient: staff"), show);

        // Each row holds the command argument, the saved punishment.mode value and the label
        // shown; the last row goes back to temp, so the later checks expect temp.
        String[][] modes = {{"kick", "kick", "Kick only"}, {"ban permanent", "permanent", "Permanent ban"},
                {"alerts", "alert", "Alerts only"}, {"rubberband", "rubberband", "Rubberband"}, {"ban 30d", "temp", "Temp ban (30d)"}};
        for (String[] m : modes) {
            assertTrue(plain(console(), "anticheat punishments " + m[0]).contains("Punishment set to"), m[0]);
            assertEquals(m[1], disk("config.yml", "punishment.mode"), m[0]);
            assertTrue(plain(console(), "anticheat punishments").contains("Active mode: " + m[2]), m[0]);
        }
        // ban with no duration prints the usage, and an unknown duration is refused; neither
        // changes the saved mode.
        assertTrue(plain(console(), "anticheat punishments ban").contains("Usage"));
        assertTrue(plain(console(), "anticheat punishments ban forever").contains("Unknown option"));
        assertEquals("temp", disk("config.yml", "punishment.mode"));

        assertTrue(plain(console(), "anticheat punishments alerts ALL").contains("sent to: all"));
        assertEquals("all", disk("config.yml", "flags.alerts-recipient"));
        assertTrue(plain(console(), "anticheat punishments alerts everyone").contains("Usage"));
        assertEquals("all", disk("config.yml", "flags.alerts-recipient"));
        assertEquals("temp", disk("config.yml", "punishment.mode"));
    }

    @Test // job 7
    void historyListsRealPunishmentsFromBanHistoryFile() {
        // Alex joins but is never flagged, so he has no history.
        server.join("Alex");
        StandInPlayer steve = joinPastGrace("Steve");
        // Three flags under three modes: alerts-only leaves Steve online, so land resets him
        // before the next clip; the kick removes him and he rejoins; the last flag bans him
        // permanently.
        cmd(console(), "anticheat punishments alerts");
        vclip(steve);
        assertTrue(steve.isOnline());
        land(steve);
        cmd(console(), "anticheat punishments kick");
        vclip(steve);
        assertFalse(steve.isOnline());
        steve = joinPastGrace("Steve");
        cmd(console(), "anticheat punishments ban permanent");
        vclip(steve);
        assertFalse(steve.isOnline());

        // Expects a header, a total and one entry per punishment in order, each ending with a
        // colour-coded punishment: none, kick, permanent.
        String raw = cmd(console(), "anticheat history Steve");
        List<String> lines = List.of(raw.split("\n"));
        assertEquals(5, lines.size(), raw);
        assertEquals("--- Punishment History: Steve ---", strip(lines.get(0)));
        assertEquals("Total: 3", strip(lines.get(1)));
        assertTrue(lines.get(2).startsWith("§8#1 ") && lines.get(2).endsWith("§fPunishment: §cnone"), raw);
        assertTrue(lines.get(3).startsWith("§8#2 ") && lines.get(3).endsWith("§fPunishment: §ekick"), raw);
        assertTrue(lines.get(4).startsWith("§8#3 ") && lines.get(4).endsWith("§fPunishment: §4permanent"), raw);
        // Every entry names the check with dy=2.000, the 2-block rise made by vclip.
        assertTrue(lines.stream().skip(2).allMatch(l -> strip(l).contains("Check: VClip dy=2.000")), raw);

        assertTrue(plain(console(), "anticheat history Alex").contains("Alex has no punishment history."));
        assertTrue(plain(console(), "anticheat history Nobody").contains("Player Nobody not found."));
        // a fresh server has never seen Steve: the name is found in ban-history.yml
        restart();
        assertTrue(plain(console(), "anticheat history steve").contains("Total: 3"));
    }

    @Test // job 8
    void unbanLiftsNameUuidStoreAndIp() {
        StandInPlayer steve = joinPastGrace("Steve");
        // The address is read while Steve is online, so the IP ban list can be checked later.
        String ip = steve.getAddress().getAddress().getHostAddress();
        vclip(steve);
        assertPunished(steve, "VClip");
        assertTrue(Bukkit.getBanList(BanList.Type.IP).isBanned(ip));
        // The plugin's own ban store is keyed by UUID and holds the name.
        assertNotNull(disk("banned-players.yml", "bans." + steve.getUniqueId() + ".name"));
        // join gives null when the banned name is refused.
        assertNull(server.join("Steve"));
        // Both unban and history offer the banned, offline name.
        assertEquals(List.of("Steve"), server.tabComplete(console(), "anticheat unban "));
        assertEquals(List.of("Steve"), server.tabComplete(console(), "anticheat history st"));

        // One unban clears the name ban, the IP ban and the store entry, after which Steve can
        // join again.
        assertEquals("[AntiCheat] Unbanned Steve (name + UUID + IP).", plain(console(), "anticheat unban Steve"));
        assertFalse(Bukkit.getBanList(BanList.Type.NAME).isBanned("Steve"));
        assertFalse(Bukkit.getBanList(BanList.Type.IP).isBanned(ip));
        assertNull(disk("banned-players.yml", "bans." + steve.getUniqueId()));
        assertNotNull(server.join("Steve"));

        // A second unban reports that there is no active ban.
        assertTrue(plain(console(), "anticheat unban Steve").contains("Steve does not have an active AntiCheat ban."));
    }

    @Test // job 9
    void whitelistAddListRemoveAndBypass() {
        StandInPlayer steve = joinPastGrace("Steve");
        // The whitelist is saved as a list of UUID strings; the lowercase "steve" still resolves
        // to the online player Steve.
        String uuid = steve.getUniqueId().toString();
        assertTrue(plain(console(), "anticheat whitelist add steve").contains("Added Steve to the bypass whitelist."));
        assertEquals(List.of(uuid), disk("whitelist.yml", "whitelisted"));
        assertTrue(plain(console(), "anticheat whitelist add Steve").contains("Steve is already whitelisted."));
        // Names of players who are not online are refused.
        assertTrue(plain(console(), "anticheat whitelist add Nobody").contains("Player must be online"));
        assertTrue(plain(console(), "anticheat whitelist list").endsWith("Whitelisted (1):\n Steve"));
        assertTrue(plain(console(), "anticheat status").contains("Whitelisted: 1"));
        assertTrue(plain(console(), "anticheat whitelist add").contains("Usage"));

        vclip(steve);
        land(steve);
        assertNotPunished(steve);

        assertTrue(plain(console(), "anticheat whitelist remove Steve").contains("Removed Steve from the bypass whitelist."));
        // Removing the last entry leaves an empty list on disk rather than no key.
        assertEquals(List.of(), disk("whitelist.yml", "whitelisted"));
        assertTrue(plain(console(), "anticheat whitelist remove Steve").contains("Steve was not whitelisted."));
        assertTrue(plain(console(), "anticheat whitelist list").contains("Whitelist is empty."));
        vclip(steve);
        assertPunished(steve, "VClip");
    }

    @Test // job 10
    void tabCompletion() {
        server.join("Steve");
        CommandSender c = console();
        // Subcommands come back in a fixed order; the prefix match ignores case, so RE gives
        // reload.
        assertEquals(List.of("reload", "status", "punishments", "history", "unban", "whitelist", "nickname"),
                server.tabComplete(c, "anticheat "));
        assertEquals(List.of("reload"), server.tabComplete(c, "anticheat RE"));
        assertEquals(List.of("kick", "ban", "alerts", "rubberband"), server.tabComplete(c, "anticheat punishments "));
        assertEquals(List.of("30d", "permanent"), server.tabComplete(c, "anticheat punishments ban "));
        assertEquals(List.of("ops"), server.tabComplete(c, "anticheat punishments alerts o"));
        assertEquals(List.of("add", "remove", "list"), server.tabComplete(c, "anticheat whitelist "));
        assertEquals(List.of("Steve"), server.tabComplete(c, "anticheat whitelist add st"));
        assertEquals(List.of("Steve"), server.tabComplete(c, "anticheat history "));
        // contains rather than equals: the nickname completions hold more than clear.
        assertTrue(server.tabComplete(c, "anticheat nickname cl").contains("clear"));
        assertEquals(List.of("test", "status", "clear", "help"), server.tabComplete(c, "discord-webhook "));
        assertEquals(List.of("status"), server.tabComplete(c, "discord-webhook s"));

        StandInPlayer bob = server.join("Bob");
        // Senders without the permission get no suggestions for either command.
        assertEquals(List.of(), server.tabComplete(bob, "anticheat "));
        assertEquals(List.of(), server.tabComplete(bob, "discord-webhook "));
    }

    @Test // job 11
    void discordWebhookSetValidateStatusClearHelp() {
        // No arguments and help print the same text.
        String help = plain(console(), "discord-webhook");
        assertTrue(help.contains("/discord-webhook <url>") && help.contains("/discord-webhook clear"), help);
        assertEquals(help, plain(console(), "discord-webhook help"));
        String status = plain(console(), "discord-webhook status");
        assertTrue(status.contains("Enabled: No") && status.contains("URL: Not set"), status);

        // The ftp scheme is refused as an invalid URL and a non-Discord host is refused too;
        // neither saves anything.
        assertTrue(plain(console(), "discord-webhook ftp://discord.com/api/webhooks/1/abc").contains("Invalid URL"));
        assertTrue(plain(console(), "discord-webhook https://example.com/hooks/1/abc").contains("doesn't look like a valid"));
        assertEquals("", disk("config.yml", "discord.webhook-url"));

        String url = "https://discord.com/api/webhooks/123456789012345678/SecretToken_x";
        // The angle brackets around the URL are removed before saving; setting a URL also saves
        // discord.enabled as true.
        String set = plain(console(), "discord-webhook <" + url + ">");
        assertTrue(set.contains("Discord webhook set!") && set.contains("Masked URL: https://discord.com/api/webhooks/"), set);
        assertEquals(url, disk("config.yml", "discord.webhook-url"));
        assertEquals(true, disk("config.yml", "discord.enabled"));
        status = plain(console(), "discord-webhook status");
        assertTrue(status.contains("Enabled: Yes") && status.contains("URL: https://discord.com/api/webhooks/"), status);
        assertTrue(plain(console(), "anticheat status").contains("Discord Webhook: Enabled (https://discord.com/api/webhooks/"));
        // Neither the log nor the console replies may show the token.
        String shown = server.log() + "" + server.console().messages();
        assertFalse(shown.contains("SecretToken"), "token shown: " + shown);

        // not a valid webhook URL but a Discord webhook path: saved with a warning
        String look = "http://discord.com/api/webhooks/2/def";
        // An http URL with a Discord webhook path is saved, with a warning.
        assertTrue(plain(console(), "discord-webhook " + look).contains("Saving anyway"));
        assertEquals(look, disk("config.yml", "discord.webhook-url"));

        // clear empties the URL and saves discord.enabled as false.
        assertTrue(plain(console(), "discord-webhook clear").contains("Discord webhook cleared & disabled."));
        assertEquals("", disk("config.yml", "discord.webhook-url"));
        assertEquals(false, disk("config.yml", "discord.enabled"));
    }

    @Test // job 12
    void discordWebhookTestPostsEmbedAndReportsBack() {
        StandInPlayer alex = server.join("Alex");
        alex.grant("anticheat.admin");
        // With no webhook set, test only reports that none is configured.
        assertTrue(plain(alex, "discord-webhook test").contains("No webhook configured"));

        DiscordReceiver receiver = DiscordReceiver.start();
        try {
            // After DiscordRouting.install with the receiver's address, the test expects the
            // webhook post to reach the receiver.
            DiscordRouting.install(receiver.uri());
            cmd(console(), "anticheat nickname Sentinel");
            cmd(console(), "discord-webhook " + HOOK);
            assertTrue(plain(alex, "discord-webhook test").contains("Sending test message to Discord..."));
            String body = receiver.awaitMessage(5000);
            assertNotNull(body, "nothing posted");
            // The embed title carries the current nickname, and the body names the player who ran
            // the test.
            assertTrue(body.contains("\"title\":\"Sentinel — Test Webhook\""), body);
            assertTrue(body.contains("Triggered by **Alex**"), body);
            // The success reply comes only after the post completes, so it is polled for.
            await(() -> alex.messages().stream().anyMatch(m -> m.contains("Test message sent to Discord webhook!")), "test reply");
        } finally {
            // Stopped in finally, so the receiver is shut down even when an assertion fails.
            receiver.stop();
        }
        // Discord unreachable: the sender hears of the failure
        cmd(alex, "discord-webhook test");
        // The failure reaches both the sender and the server log.
        await(() -> alex.messages().stream().anyMatch(m -> m.contains("Failed to send test")), "failure reply");
        assertTrue(logHas("Discord webhook error"), () -> "" + server.log());
    }
}
