/*
 * Handles the admin command and its tab completion. onCommand checks the admin permission, then
 * dispatches on the lowercased first argument to private handlers. These read or change the plugin
 * config, Bukkit's ban lists, the plugin's ban store, its punishment history and its bypass
 * whitelist. Punishment mode, alert recipient and nickname changes are written to the config and
 * saved at once, so every later read of those keys sees the new value. onTabComplete mirrors the
 * same argument positions to suggest subcommands, options and player names, filtered by a
 * case-insensitive prefix.
 */
package dev.anticheat.commands;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.HistoryManager;
import dev.anticheat.utils.ColorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * All admin commands:
 *   /anticheat reload
 *   /anticheat status
 *   /anticheat nickname <name>    — set plugin display name (supports &c colors)
 *   /anticheat nickname clear     — reset to default "AntiCheat"
 *   /anticheat history <player>
 *   /anticheat unban <player>
 *   /anticheat whitelist add|remove <player>
 *   /anticheat whitelist list
 *   /anticheat punishments kick
 *   /anticheat punishments ban 30d
 *   /anticheat punishments ban permanent
 *   /anticheat punishments alerts
 *   /anticheat punishments alerts <all|staff|ops>
 *   /anticheat punishments rubberband
 */
public class AntiCheatCommand implements CommandExecutor, TabCompleter {

    /**
     * Single entry point for everything the handlers use: the config, the managers (ban, history,
     * whitelist, webhook), the display name and prefix, and the logger.
     */
    private final AntiCheatPlugin plugin;

    /**
     * Holds the plugin instance only; nothing is read from it until a command or completion
     * request arrives.
     */
    public AntiCheatCommand(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including errors, so Bukkit never prints the usage text from the
     * plugin descriptor; each handler sends its own usage or error message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Read once before dispatch, so a nickname change further down still replies with the
        // prefix built from the name that was active before the change.
        String prefix = plugin.getPrefix();

        // The permission gate comes before any argument handling, so even the help text is refused
        // to senders without anticheat.admin.
        if (!sender.hasPermission("anticheat.admin")) {
            sender.sendMessage(prefix + ColorUtil.colorize(plugin.getConfig().getString("messages.no-permission", "&cNo permission.")));
            return true;
        }

        // A bare /anticheat shows help; the switch below can then safely read args[0].
        if (args.length == 0) { sendHelp(sender); return true; }

        // Lowercased so RELOAD or Status match; any unrecognised word falls through to the help
        // text in the default branch.
        switch (args[0].toLowerCase()) {

            case "reload" -> {
                // Rereads the config from disk, so later getConfig() lookups in this class, such
                // as punishment.mode and flags.alerts-recipient, reflect manual file edits.
                plugin.reloadConfig();
                sender.sendMessage(prefix + ColorUtil.colorize("&aReloaded."));
            }

            case "status" -> {
                // The defaults "temp" and 30 match sendPunishmentStatus. Any mode not listed,
                // including "temp" itself, shows as a temp ban; for example mode "foo" with
                // duration-days 7 prints "Temp ban (7d)".
                String mode = plugin.getConfig().getString("punishment.mode", "temp");
                int    dur  = plugin.getConfig().getInt("ban.duration-days", 30);
                String modeText = switch (mode) {
                    case "permanent"  -> "&4Permanent ban";
                    case "kick"       -> "&eKick only";
                    case "alert"      -> "&bAlerts only";
                    case "rubberband" -> "&dRubberband";
                    default           -> "&cTemp ban &8(&f" + dur + "d&8)";
                };
                // Tagged as default only on an exact match with the literal "AntiCheat", so a
                // custom nickname typed exactly as AntiCheat is also reported as default.
                String displayName = plugin.getDisplayName();
                sender.sendMessage(ColorUtil.colorize("&8--- &c" + displayName + " Status &8---"));
                sender.sendMessage(ColorUtil.colorize("&7Nickname:        &f" + displayName
                        + (displayName.equals("AntiCheat") ? " &8(default)" : " &8(custom)")));
                sender.sendMessage(ColorUtil.colorize("&7Version:          &f" + plugin.getDescription().getVersion()));
                sender.sendMessage(ColorUtil.colorize("&7Punishment Mode:  " + modeText));
                sender.sendMessage(ColorUtil.colorize("&7IP Ban:           &f" + plugin.getConfig().getBoolean("ban.ip-ban", true)));
                sender.sendMessage(ColorUtil.colorize("&7Proxy Check:      &f" + plugin.getConfig().getBoolean("ban.proxy-check.enabled", false)));
                sender.sendMessage(ColorUtil.colorize("&7Debug Mode:       &f" + plugin.getConfig().getBoolean("debug.enabled", false)));
                // The webhook URL is shown only after passing through maskUrl, and only when the
                // webhook manager reports itself enabled.
                sender.sendMessage(ColorUtil.colorize("&7Discord Webhook: &f" + (plugin.getDiscordWebhookManager().isEnabled()
                        ? "&aEnabled &8(" + plugin.getDiscordWebhookManager().maskUrl(plugin.getDiscordWebhookManager().getWebhookUrl()) + "&8)"
                        : "&cDisabled")));
                sender.sendMessage(ColorUtil.colorize("&7(Use /anticheat punishments to manage punishment & alert settings)"));
                sender.sendMessage(ColorUtil.colorize("&7Online Players:   &f" + Bukkit.getOnlinePlayers().size()));
                sender.sendMessage(ColorUtil.colorize("&7Whitelisted:      &f" + plugin.getWhitelistManager().getAll().size()));
            }

            // Five aliases share one handler; tab completion below only offers "nickname", so the
            // other aliases get no suggestions for their arguments.
            case "nickname", "nick", "name", "branding", "brand" -> {
                handleNickname(sender, args, prefix);
            }

            case "punishments" -> {
                handlePunishments(sender, args, prefix);
            }

            case "whitelist" -> {
                // handleWhitelist reads args[1] without a length check, so this guard must stay in
                // front of the call.
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat whitelist <add|remove|list> [player]"));
                    return true;
                }
                handleWhitelist(sender, args, prefix);
            }

            case "unban" -> {
                // Only args[1] is passed on; any further words after the player name are ignored.
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat unban <player>"));
                    return true;
                }
                handleUnban(sender, args[1], prefix);
            }

            case "history" -> {
                // Same single-name contract as unban: handleHistory receives args[1] and never
                // sees the rest of the array.
                if (args.length < 2) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat history <player>"));
                    return true;
                }
                handleHistory(sender, args[1], prefix);
            }

            default -> sendHelp(sender);
        }
        return true;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PUNISHMENTS
    // ══════════════════════════════════════════════════════════════════════════

    private void handlePunishments(CommandSender sender, String[] args, String prefix) {
        // With no option, or with an unknown option through the default branch at the end, the
        // current settings are shown and nothing is changed.
        if (args.length < 2) { sendPunishmentStatus(sender, prefix); return; }

        switch (args[1].toLowerCase()) {
            case "kick" -> {
                setPunishMode("kick");
                sender.sendMessage(ColorUtil.colorize(prefix + "&aPunishment set to &eKick&a."));
            }
            case "ban" -> {
                // "ban" alone is incomplete because the temp and permanent variants set different
                // modes.
                if (args.length < 3) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat punishments ban <30d|permanent>"));
                    return;
                }
                switch (args[2].toLowerCase()) {
                    // "30d" is only a label. It stores mode "temp", and the real length comes from
                    // ban.duration-days; with that set to 14, the reply reports 14 days.
                    case "30d", "temp", "temporary" -> {
                        setPunishMode("temp");
                        int dur = plugin.getConfig().getInt("ban.duration-days", 30);
                        sender.sendMessage(ColorUtil.colorize(prefix + "&aPunishment set to &cTemp Ban &8(&f" + dur + " days&8)&a."));
                    }
                    case "permanent", "perm" -> {
                        setPunishMode("permanent");
                        sender.sendMessage(ColorUtil.colorize(prefix + "&aPunishment set to &4Permanent Ban&a."));
                    }
                    default -> sender.sendMessage(ColorUtil.colorize(prefix + "&cUnknown option — use: 30d or permanent"));
                }
            }
            case "alerts" -> {
                // "alerts" does two jobs. With a third word it only changes who receives flag
                // alerts and leaves the mode alone. Without one it switches the mode to alert.
                if (args.length >= 3) {
                    String val = args[2].toLowerCase();
                    // Checked after lowercasing, so "STAFF" is accepted and stored as "staff"; any
                    // other word is rejected before the config is touched.
                    if (!val.equals("all") && !val.equals("staff") && !val.equals("ops")) {
                        sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat punishments alerts <all|staff|ops>"));
                        return;
                    }
                    plugin.getConfig().set("flags.alerts-recipient", val);
                    plugin.saveConfig();
                    sender.sendMessage(ColorUtil.colorize(prefix + "&aFlag alerts will now be sent to: &f" + val));
                } else {
                    setPunishMode("alert");
                    sender.sendMessage(ColorUtil.colorize(prefix + "&aPunishment set to &bAlerts only&a. &7(Admins are notified but players are NOT kicked or banned.)"));
                }
            }
            case "rubberband" -> {
                setPunishMode("rubberband");
                sender.sendMessage(ColorUtil.colorize(prefix + "&aPunishment set to &dRubberband&a. &7(Players are teleported back to their last safe position.)"));
            }
            default -> sendPunishmentStatus(sender, prefix);
        }
    }

    /**
     * Read-only view. It uses the same defaults as the status subcommand, plus a longer
     * description for each mode and the list of commands that change it.
     */
    private void sendPunishmentStatus(CommandSender sender, String prefix) {
        String mode = plugin.getConfig().getString("punishment.mode", "temp");
        int    dur  = plugin.getConfig().getInt("ban.duration-days", 30);
        String modeText = switch (mode) {
            case "permanent"  -> "&4Permanent ban";
            case "kick"       -> "&eKick only &7(no ban)";
            case "alert"      -> "&bAlerts only &7(no action)";
            case "rubberband" -> "&dRubberband &7(lagback to last safe position)";
            default           -> "&cTemp ban &8(&f" + dur + "d&8)";
        };
        // Defaults to "staff" when the key has never been set through the alerts option.
        String alertRcpt = plugin.getConfig().getString("flags.alerts-recipient", "staff");
        sender.sendMessage(ColorUtil.colorize("&8--- &cPunishment Settings &8---"));
        sender.sendMessage(ColorUtil.colorize("&7Active mode:      " + modeText));
        sender.sendMessage(ColorUtil.colorize("&7Alert recipient:  &f" + alertRcpt + " &8(&7/anticheat punishments alerts <all|staff|ops>&8)"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments kick               &7- Kick, no ban"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments ban 30d            &7- Temp ban (" + dur + "d)"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments ban permanent      &7- Permanent ban"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments alerts             &7- Alert only, no action"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments rubberband         &7- Lagback to last safe pos"));
        sender.sendMessage(ColorUtil.colorize("  &f/anticheat punishments alerts <all|staff|ops> &7- Who gets alerts"));
    }

    /**
     * Writes and saves at once. Callers pass kick, temp, permanent, alert or rubberband, which are
     * the values both status switches recognise.
     */
    private void setPunishMode(String mode) {
        plugin.getConfig().set("punishment.mode", mode);
        plugin.saveConfig();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HISTORY / UNBAN / WHITELIST
    // ══════════════════════════════════════════════════════════════════════════

    private void handleHistory(CommandSender sender, String name, String prefix) {
        // Resolves the name in order: online player, then an offline player who has joined before,
        // then a name lookup in the history manager for players Bukkit no longer knows.
        UUID uuid = null;
        Player online = Bukkit.getPlayer(name);
        if (online != null) { uuid = online.getUniqueId(); }
        else {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (offline != null && offline.hasPlayedBefore()) uuid = offline.getUniqueId();
        }
        if (uuid == null) uuid = plugin.getHistoryManager().findUUIDByName(name);

        if (uuid == null) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&cPlayer &f" + name + " &cnot found."));
            return;
        }
        // The result is used directly with isEmpty(), so getHistory is expected to return an empty
        // list rather than null for a player with no records.
        List<HistoryManager.BanRecord> history = plugin.getHistoryManager().getHistory(uuid);
        if (history.isEmpty()) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&f" + name + " &7has no punishment history."));
            return;
        }
        sender.sendMessage(ColorUtil.colorize("&8--- &cPunishment History: &f" + name + " &8---"));
        sender.sendMessage(ColorUtil.colorize("&7Total: &f" + history.size()));
        // Records are numbered from 1 in the order the history manager returns them.
        for (int i = 0; i < history.size(); i++) {
            HistoryManager.BanRecord r = history.get(i);
            // Only the colour depends on the record type (KICK yellow, BAN_PERMANENT dark red,
            // anything else red); the text shown after it is the record's duration field.
            String typeColor = switch (r.type()) {
                case "KICK"            -> "&e";
                case "BAN_PERMANENT"   -> "&4";
                default                -> "&c";
            };
            sender.sendMessage(ColorUtil.colorize(
                    "&8#" + (i + 1) + " &7" + r.date()
                            + "  &fCheck: &c" + r.check()
                            + "  &fPunishment: " + typeColor + r.duration()));
        }
    }

    /**
     * Three independent removal steps each set their own flag. The reply lists every kind of ban
     * that was removed, or says none was active when all three flags stay false.
     */
    private void handleUnban(CommandSender sender, String name, String prefix) {
        boolean nameUnbanned = false, uuidUnbanned = false, ipUnbanned = false;

        // 1. Remove name-based Bukkit ban
        BanList nameBans = Bukkit.getBanList(BanList.Type.NAME);
        // Name bans are checked against the exact name typed, before any UUID is resolved.
        if (nameBans.isBanned(name)) {
            nameBans.pardon(name);
            nameUnbanned = true;
        }

        // 2. Resolve UUID and remove from our own ban store
        UUID uuid = plugin.getBanManager().getUUIDByName(name);
        // The plugin's own ban store is asked first; Bukkit's offline record is used only when the
        // store has no UUID for that name and the player has joined before.
        if (uuid == null) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            if (offline != null && offline.hasPlayedBefore()) uuid = offline.getUniqueId();
        }
        if (uuid != null) {
            // A true result from removeUUIDBan marks both UUID and IP as removed in the report,
            // whether or not a Bukkit IP entry is pardoned below.
            if (plugin.getBanManager().removeUUIDBan(uuid)) {
                uuidUnbanned = true;
                ipUnbanned   = true;
            }
            // 3. Also pardon the IP from Bukkit's IP ban list if we know their IP
            Player onlineTarget = Bukkit.getPlayer(uuid);
            // The IP can only be read from a live connection, so the Bukkit IP ban list is checked
            // only when the resolved player is currently online.
            if (onlineTarget != null && onlineTarget.getAddress() != null) {
                String ip = onlineTarget.getAddress().getAddress().getHostAddress();
                BanList ipBans = Bukkit.getBanList(BanList.Type.IP);
                if (ipBans.isBanned(ip)) {
                    ipBans.pardon(ip);
                    ipUnbanned = true;
                }
            }
        }

        // No step removed anything, so nothing is logged and the sender gets a notice instead of a
        // confirmation.
        if (!nameUnbanned && !uuidUnbanned && !ipUnbanned) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&e" + name + " &7does not have an active AntiCheat ban."));
        } else {
            // Joins whichever flags are set with " + ". For example, a name ban plus a store entry
            // gives "name + UUID + IP", because the store removal also sets the IP flag.
            StringBuilder removed = new StringBuilder();
            if (nameUnbanned)  removed.append("name");
            if (uuidUnbanned)  removed.append(removed.isEmpty() ? "" : " + ").append("UUID");
            if (ipUnbanned)    removed.append(removed.isEmpty() ? "" : " + ").append("IP");
            sender.sendMessage(ColorUtil.colorize(prefix + "&aUnbanned &f" + name + " &8(&7" + removed + "&8)&a."));
            // Logged only on success, recording who ran the unban and which parts were removed.
            plugin.getLogger().info("[AntiCheat] " + sender.getName() + " unbanned: " + name + " (" + removed + ")");
        }
    }

    private void handleWhitelist(CommandSender sender, String[] args, String prefix) {
        // Lowercased, so "LIST" or "Add" work; the same lowercased value drives the switch below.
        String sub = args[1].toLowerCase();
        if (sub.equals("list")) {
            Set<UUID> all = plugin.getWhitelistManager().getAll();
            if (all.isEmpty()) {
                sender.sendMessage(ColorUtil.colorize(prefix + "&7Whitelist is empty."));
            } else {
                sender.sendMessage(ColorUtil.colorize(prefix + "&7Whitelisted (" + all.size() + "):"));
                // Online entries are shown by name; offline ones fall back to the raw UUID string
                // because only Bukkit.getPlayer is consulted.
                for (UUID u : all) {
                    Player p = Bukkit.getPlayer(u);
                    sender.sendMessage(ColorUtil.colorize("  &f" + (p != null ? p.getName() : u.toString())));
                }
            }
            return;
        }
        // This check runs before the sub-action is validated, so "/anticheat whitelist foo" gets
        // this usage line rather than the "Use add, remove, or list" message.
        if (args.length < 3) { sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat whitelist <add|remove> <player>")); return; }
        // Looked up only among online players, which is why both add and remove below refuse
        // offline targets.
        Player target = Bukkit.getPlayer(args[2]);
        switch (sub) {
            case "add"    -> {
                if (target == null) { sender.sendMessage(ColorUtil.colorize(prefix + "&cPlayer must be online to whitelist.")); return; }
                // The manager's boolean decides the reply: false from add means the UUID was
                // already present.
                sender.sendMessage(ColorUtil.colorize(prefix + (plugin.getWhitelistManager().add(target.getUniqueId())
                        ? "&aAdded &f" + target.getName() + " &ato the bypass whitelist."
                        : "&e" + target.getName() + " is already whitelisted.")));
            }
            case "remove" -> {
                if (target == null) { sender.sendMessage(ColorUtil.colorize(prefix + "&cPlayer must be online to remove.")); return; }
                // False from remove means the UUID was not on the whitelist, so nothing changed.
                sender.sendMessage(ColorUtil.colorize(prefix + (plugin.getWhitelistManager().remove(target.getUniqueId())
                        ? "&cRemoved &f" + target.getName() + " &cfrom the bypass whitelist."
                        : "&e" + target.getName() + " was not whitelisted.")));
            }
            default -> sender.sendMessage(ColorUtil.colorize(prefix + "&cUse add, remove, or list."));
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // NICKNAME — plugin display name
    //
    // /anticheat nickname clear              → reset to "AntiCheat"
    // ══════════════════════════════════════════════════════════════════════════

    private void handleNickname(CommandSender sender, String[] args, String prefix) {
        // With no argument, nothing is changed; this shows the current name, a prefix preview,
        // usage and examples.
        if (args.length == 1) {
            // Show current nickname
            String current = plugin.getDisplayName();
            boolean isDefault = current.equals("AntiCheat");
            sender.sendMessage(ColorUtil.colorize("&8--- &c" + plugin.getDisplayName() + " Nickname &8---"));
            sender.sendMessage(ColorUtil.colorize("&7Current: &f" + current
                    + (isDefault ? " &8(default AntiCheat)" : " &8(custom)")));
            sender.sendMessage(ColorUtil.colorize("&7Preview: " + plugin.getPrefix()
                    + ColorUtil.colorize("&7Sample alert / flag prefix")));
            sender.sendMessage(ColorUtil.colorize("&7Usage:"));
            // "&c colors)" is appended outside colorize, so the sender sees the literal &c as the
            // colour-code syntax to type.
            sender.sendMessage(ColorUtil.colorize("&f  /anticheat nickname <name> &8- Set custom name (supports ") + "&c colors)");
            sender.sendMessage(ColorUtil.colorize("&f  /anticheat nickname clear &8- Reset to default"));
            sender.sendMessage(ColorUtil.colorize("&7Examples:"));
            sender.sendMessage(ColorUtil.colorize("&8  » &f/anticheat nickname Sentinel"));
            sender.sendMessage(ColorUtil.colorize("&8  » &f/anticheat nickname &cSentinel &8(&c red&8)"));
            sender.sendMessage(ColorUtil.colorize("&8  » &f/anticheat nickname &6My &eServer &cAC"));
            sender.sendMessage(ColorUtil.colorize("&7Shows in: &femails, console, in-game alerts, broadcasts, bans & Discord embeds"));
            return;
        }

        // ── Reset ──────────────────────────────────────────────────────────
        if (args.length == 2 && (args[1].equalsIgnoreCase("clear") || args[1].equalsIgnoreCase("reset")
                || args[1].equalsIgnoreCase("default"))) {
            // Clear the canonical key and the legacy keys
            plugin.getConfig().set("branding.nickname", "");
            // Clearing all three keys to empty rather than only the canonical one keeps a leftover
            // legacy value from being used as the name.
            plugin.getConfig().set("settings.nickname", "");
            plugin.getConfig().set("nickname", "");
            plugin.saveConfig();
            // Uses the prefix captured before the reset, so this confirmation still carries the
            // old name.
            sender.sendMessage(prefix + ColorUtil.colorize("&aNickname reset to default &fAntiCheat&a."));
            plugin.getLogger().info(plugin.getConsolePrefix() + " Nickname reset by " + sender.getName() + " → AntiCheat (default)");
            return;
        }

        // Joins every word after the subcommand with single spaces, so ["nickname", "&6My",
        // "&eServer"] becomes "&6My &eServer". A two-word input such as "clear now" skips the
        // reset branch and becomes the nickname.
        String raw = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();

        // Strip surrounding quotes if present
        if ((raw.startsWith("\"") && raw.endsWith("\"")) || (raw.startsWith("'") && raw.endsWith("'"))) {
            // Quotes are removed only when both ends use the same kind, so 'Sentinel' becomes
            // Sentinel, while 'Sentinel" is kept as typed.
            raw = raw.substring(1, raw.length() - 1).trim();
        }
        // Catches input such as two bare quotes, which is empty once the quotes are stripped.
        if (raw.isEmpty()) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&cUsage: /anticheat nickname <name>  &8or &f/anticheat nickname clear"));
            return;
        }

        // Measure visible length (without color codes)
        String stripped = ColorUtil.strip(raw);
        // Length is checked on ColorUtil.strip(raw), not on raw, and the accepted range is 2 to 32
        // inclusive.
        if (stripped.length() > 32) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&cNickname too long! Max 32 visible chars (yours: "
                    + stripped.length() + ")."));
            return;
        }
        if (stripped.length() < 2) {
            sender.sendMessage(ColorUtil.colorize(prefix + "&cNickname too short! Min 2 chars."));
            return;
        }

        // Reject line breaks and raw § codes
        if (raw.contains("\n") || raw.contains("§")) {
            // "&c for colors." is appended after colorize so the literal code appears in the
            // message.
            sender.sendMessage(ColorUtil.colorize(prefix + "&cNickname cannot contain line breaks or §. Use ") + "&c for colors.");
            return;
        }

        // Write canonical config key and clear the legacy keys
        plugin.getConfig().set("branding.nickname", raw);
        plugin.getConfig().set("settings.nickname", "");
        plugin.getConfig().set("nickname", "");
        // Saved immediately; there is no separate confirm step, so the new name is persisted
        // before any reply is sent.
        plugin.saveConfig();

        // Show coloured preview
        String preview = ColorUtil.colorize("&8[" + raw + "&8]");
        // prefix here is still the value from before the change, while the bracketed preview is
        // colorized from the new raw text.
        sender.sendMessage(prefix + ColorUtil.colorize("&aNickname set to ") + preview + ColorUtil.colorize(" &a→ &f" + raw));
        sender.sendMessage(ColorUtil.colorize("&7Now appears in: &fconsole, alerts, broadcasts, bans & Discord embeds"));
        // getPrefix() is called again after the config write, unlike the prefix captured at
        // dispatch, so this sample line is built after the update.
        sender.sendMessage(ColorUtil.colorize("&7Preview alert: ") + plugin.getPrefix()
                + ColorUtil.colorize("&c⚑ &fSteve &7flagged for &cFlight"));

        // The webhook note appears only when the webhook manager reports itself enabled.
        if (plugin.getDiscordWebhookManager().isEnabled()) {
            sender.sendMessage(ColorUtil.colorize("&7Discord webhook is &aenabled&7 — next flag will use new name &f" + raw));
        }

        // Both raw and stripped forms are logged, so the console shows the colour codes as well as
        // the text measured for length.
        plugin.getLogger().info(plugin.getConsolePrefix() + " Nickname set by " + sender.getName() + " → " + raw + " (stripped: " + stripped + ")");
    }

    // ── Help ──────────────────────────────────────────────────────────────────
    private void sendHelp(CommandSender sender) {
        // The header uses the current display name, so a custom nickname brands the help output
        // too.
        sender.sendMessage(ColorUtil.colorize("&8--- &c" + plugin.getDisplayName() + " Commands &8---"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat reload                    &7- Reload config"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat status                    &7- Plugin status (shows nickname)"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat nickname <name>           &7- Set custom name &8(e.g. Sentinel)"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat nickname clear            &7- Reset name to AntiCheat"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat punishments               &7- View / change punishment mode"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat history <player>          &7- Punishment history"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat unban <player>            &7- Remove all bans"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat whitelist add <player>    &7- Add to bypass whitelist"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat whitelist remove <player> &7- Remove from whitelist"));
        sender.sendMessage(ColorUtil.colorize("&f/anticheat whitelist list            &7- List whitelisted players"));
    }

    // ── Tab Complete ──────────────────────────────────────────────────────────
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Senders without the admin permission get no suggestions, matching the gate in onCommand.
        if (!sender.hasPermission("anticheat.admin")) return List.of();

        if (args.length == 1) {
            // Only the canonical subcommand names are offered; the nickname aliases are accepted
            // by onCommand but never suggested.
            return filter(List.of("reload", "status", "punishments", "history", "unban", "whitelist", "nickname"), args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                case "history"     -> allKnownNames(args[1]);
                case "unban"       -> bannedNames(args[1]);
                case "whitelist"   -> filter(List.of("add", "remove", "list"), args[1]);
                case "punishments" -> filter(List.of("kick", "ban", "alerts", "rubberband"), args[1]);
                // Only the literal "nickname" reaches this case; clear and reset are the real
                // options, and the other three entries are sample names.
                case "nickname"    -> filter(List.of("clear", "reset", "Sentinel", "Vanguard", "Guardian"), args[1]);
                default            -> List.of();
            };
        }
        if (args.length == 3) {
            // Online names are offered for any second word, including "list", which takes no
            // player.
            if (args[0].equalsIgnoreCase("whitelist")) return onlineNames(args[2]);
            if (args[0].equalsIgnoreCase("punishments")) {
                if (args[1].equalsIgnoreCase("ban"))    return filter(List.of("30d", "permanent"), args[2]);
                // The options mirror exactly what handlePunishments accepts for ban and alerts,
                // minus the extra spellings temp, temporary and perm.
                if (args[1].equalsIgnoreCase("alerts")) return filter(List.of("all", "staff", "ops"), args[2]);
            }
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the options' original case and order; an empty
     * partial returns every option.
     */
    private List<String> filter(List<String> options, String partial) {
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase().startsWith(partial.toLowerCase())) out.add(o);
        return out;
    }

    private List<String> onlineNames(String partial) {
        List<String> out = new ArrayList<>();
        // The returned names keep their real case even though matching ignores it.
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(partial.toLowerCase())) out.add(p.getName());
        return out;
    }

    /**
     * Suggests only targets from Bukkit's name ban list; bans held only in the plugin's own store
     * are not offered.
     */
    private List<String> bannedNames(String partial) {
        List<String> out = new ArrayList<>();
        for (BanEntry e : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
            String t = e.getTarget(); if (t.toLowerCase().startsWith(partial.toLowerCase())) out.add(t);
        }
        return out;
    }

    /**
     * Online names come first, then name-banned targets not already listed. The duplicate check is
     * case-sensitive, so "Steve" online and "steve" banned both appear.
     */
    private List<String> allKnownNames(String partial) {
        List<String> out = new ArrayList<>(onlineNames(partial));
        for (BanEntry e : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
            String t = e.getTarget();
            if (t.toLowerCase().startsWith(partial.toLowerCase()) && !out.contains(t)) out.add(t);
        }
        return out;
    }
}
