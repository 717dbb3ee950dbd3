/*
 * Handles the admin command that sets, tests, shows or clears the Discord webhook URL held by the
 * plugin's webhook manager, and tab-completes its subcommands. onCommand checks permission, then
 * dispatches on the lowercased first argument. Any argument that is not a known keyword is treated
 * as a URL: it is normalized, checked and handed to setWebhookUrl. sendStatus and sendHelp only
 * print messages, since all webhook state lives in the manager and plugin config.
 */
package dev.anticheat.commands;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DiscordWebhookCommand implements CommandExecutor, TabCompleter {

    private final AntiCheatPlugin plugin;

    public DiscordWebhookCommand(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The prefix is read from config on every call, so config edits apply without a restart,
        // and it falls back to the built-in default when the key is absent.
        String prefix = plugin.getConfig().getString("messages.prefix", "&8[&cAntiCheat&8] ");

        // The permission check runs before any argument handling, so players without
        // anticheat.admin cannot even see the help text.
        if (!sender.hasPermission("anticheat.admin")) {
            sender.sendMessage(ColorUtil.colorize(prefix + plugin.getConfig().getString("messages.no-permission", "&cNo permission.")));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, prefix);
            return true;
        }

        // Lowercasing lets "TEST" or "Status" match. Keywords are checked before the default
        // branch, so only arguments that match no keyword reach the URL path.
        switch (args[0].toLowerCase()) {

            case "test" -> {
                // The test is refused unless the manager reports itself enabled, so nothing is
                // sent after a clear.
                if (!plugin.getDiscordWebhookManager().isEnabled()) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cNo webhook configured. Use /discord-webhook <url> first."));
                    return true;
                }
                sender.sendMessage(ColorUtil.colorize(prefix + "&7Sending test message to Discord..."));
                plugin.getDiscordWebhookManager().sendTest(sender);
            }

            case "clear", "remove", "disable", "off" -> {
                // Clearing stores an empty string rather than removing the value, and sendStatus
                // treats an empty URL as "Not set".
                plugin.getDiscordWebhookManager().setWebhookUrl("");
                sender.sendMessage(ColorUtil.colorize(prefix + "&aDiscord webhook cleared & disabled."));
            }

            case "status", "info", "show" -> sendStatus(sender, prefix);

            case "help", "?" -> sendHelp(sender, prefix);

            default -> {
                // Assume it's a URL
                // Join all args in case the URL got split.
                String rawUrl = String.join(" ", args).trim();

                // Strip leading/trailing angle brackets and quotes
                rawUrl = rawUrl.replaceAll("^[<\"']+", "").replaceAll("[>\"']+$", "").trim();

                if (!rawUrl.startsWith("http")) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cInvalid URL. Must start with https://"));
                    sender.sendMessage(ColorUtil.colorize("&7Example: &f/discord-webhook https://discord.com/api/webhooks/123/abc"));
                    return true;
                }

                // If isValidUrl rejects the URL, it is still saved when it contains a discord.com
                // or discordapp.com webhook path. Otherwise the method returns without changing
                // anything.
                if (!plugin.getDiscordWebhookManager().isValidUrl(rawUrl)) {
                    sender.sendMessage(ColorUtil.colorize(prefix + "&cThat doesn't look like a valid Discord webhook URL."));
                    sender.sendMessage(ColorUtil.colorize("&7Expected: &fhttps://discord.com/api/webhooks/<id>/<token>"));
                    sender.sendMessage(ColorUtil.colorize("&7Use &f/discord-webhook test &7to verify after setting."));
                    // Save it anyway if it still contains a Discord webhook path
                    if (rawUrl.contains("discord.com/api/webhooks") ||
                        rawUrl.contains("discordapp.com/api/webhooks")) {
                        sender.sendMessage(ColorUtil.colorize("&eSaving anyway (custom webhook domain detected)..."));
                    } else {
                        return true;
                    }
                }

                // This step is reached only by a URL that passed isValidUrl or matched the
                // webhook-path fallback.
                plugin.getDiscordWebhookManager().setWebhookUrl(rawUrl);
                sender.sendMessage(ColorUtil.colorize(prefix + "&aDiscord webhook set!"));
                // Only the masked form from maskUrl is echoed back to the sender, never the raw
                // URL.
                sender.sendMessage(ColorUtil.colorize("&7Masked URL: &f" + plugin.getDiscordWebhookManager().maskUrl(rawUrl)));
                sender.sendMessage(ColorUtil.colorize("&7Use &f/discord-webhook test &7to verifyDelivery."));
                sender.sendMessage(ColorUtil.colorize("&7All future flags will be sent with player, IP & reason."));
            }
        }
        return true;
    }

    private void sendStatus(CommandSender sender, String prefix) {
        String url = plugin.getDiscordWebhookManager().getWebhookUrl();
        boolean enabled = plugin.getDiscordWebhookManager().isEnabled();

        sender.sendMessage(ColorUtil.colorize("&8--- &cDiscord Webhook Status &8---"));
        sender.sendMessage(ColorUtil.colorize("&7Enabled: &f" + (enabled ? "&aYes" : "&cNo")));
        // The username line is printed only when a URL is set. The server name line is printed
        // either way, with "(not set)" as its default.
        if (url.isEmpty()) {
            sender.sendMessage(ColorUtil.colorize("&7URL: &cNot set"));
            sender.sendMessage(ColorUtil.colorize("&7Set with: &f/discord-webhook https://discord.com/api/webhooks/..."));
        } else {
            sender.sendMessage(ColorUtil.colorize("&7URL: &f" + plugin.getDiscordWebhookManager().maskUrl(url)));
            sender.sendMessage(ColorUtil.colorize("&7Username: &f" + plugin.getConfig().getString("discord.username", "AntiCheat")));
        }
        sender.sendMessage(ColorUtil.colorize("&7Server Name: &f" + plugin.getConfig().getString("discord.server-name", "(not set)")));
        sender.sendMessage(ColorUtil.colorize("&7Test: &f/discord-webhook test  &8|  &f/discord-webhook clear"));
    }

    private void sendHelp(CommandSender sender, String prefix) {
        sender.sendMessage(ColorUtil.colorize("&8--- &cDiscord Webhook &8---"));
        sender.sendMessage(ColorUtil.colorize("&f/discord-webhook <url> &7- Set Discord webhook URL"));
        sender.sendMessage(ColorUtil.colorize("&f/discord-webhook test &7- Send test embed to webhook"));
        sender.sendMessage(ColorUtil.colorize("&f/discord-webhook status &7- Show current webhook config"));
        sender.sendMessage(ColorUtil.colorize("&f/discord-webhook clear &7- Remove webhook"));
        sender.sendMessage(ColorUtil.colorize("&7Example:"));
        sender.sendMessage(ColorUtil.colorize("&8» &f/discord-webhook https://discord.com/api/webhooks/123456/abc-def"));
        sender.sendMessage(ColorUtil.colorize("&7Sends &fplayer, IP & reason &7for every flag."));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // The same permission as onCommand applies here, so non-admins get no suggestions at all.
        if (!sender.hasPermission("anticheat.admin")) return List.of();
        // Only the first argument is completed, by lowercase prefix match. For example, "S" gives
        // "status" and an empty argument gives all four keywords. Aliases such as remove or off
        // are accepted but never suggested.
        if (args.length == 1) {
            List<String> opts = List.of("test", "status", "clear", "help");
            List<String> results = new ArrayList<>();
            for (String o : opts) {
                if (o.startsWith(args[0].toLowerCase())) results.add(o);
            }
            return results;
        }
        return List.of();
    }
}
