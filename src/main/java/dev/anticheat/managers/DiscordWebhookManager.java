/*
 * Posts player-flag alerts and test messages to a Discord webhook whose URL, username, avatar and
 * server name are read from the plugin config on each call. sendAlert and sendAlertOffline check
 * isEnabled, apply a per-player cooldown kept in lastSent and a global cooldown kept in
 * lastGlobalSend, then queue sendAlertInternal on a Bukkit async task. That task builds the embed
 * JSON by hand and sends it through postJson. sendTest posts on an async task and reports the
 * result to the sender back on the main thread. lastSent and lastGlobalSend are touched from more
 * than one thread, which is why they use a concurrent map, a volatile field and a synchronized
 * block.
 */
package dev.anticheat.managers;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.utils.ColorUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends flagged-player alerts to a Discord webhook.
 *
 * Configure via config.yml:
 *   discord:
 *     enabled: true
 *     webhook-url: "https://discord.com/api/webhooks/..."
 *     username: "..."                   # shown in Discord; "AntiCheat" or empty uses the plugin name
 *     avatar-url: "https://..."         # optional
 *     server-name: "..."                # optional
 *
 * Rate-limited: max 1 message per 0.25 seconds globally, max 1 per
 * player within 0.35 seconds.
 */
public class DiscordWebhookManager {

    /**
     * Provides the config, logger, scheduler owner and display name; settings are re-read from its
     * config on each call, so config edits take effect without a new instance.
     */
    private final AntiCheatPlugin plugin;

    // URL sanity check
    private static final Pattern WEBHOOK_PATTERN =
            Pattern.compile("^https://(discord\\.com|discordapp\\.com)/api/webhooks/\\d+/[A-Za-z0-9_\\-]+.*$");

    // Rate limiting
    private static final long COOLDOWN_MS = 350L;     // 0.35 seconds per player
    /**
     * Maps each player UUID to the epoch millis of their last accepted alert; an entry stays until
     * removePlayer drops it.
     */
    private final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();
    /**
     * Epoch millis of the last alert that claimed the global slot; starting at 0 means the first
     * alert always passes, since now minus 0 is far above 250.
     */
    private volatile long lastGlobalSend = 0L;
    private static final long GLOBAL_COOLDOWN_MS = 250L; // 0.25 s between any send

    /**
     * A configured username that is blank or equal to this value falls back to the plugin display
     * name in both JSON builders.
     */
    private static final String DEFAULT_USERNAME = "AntiCheat";
    private static final String DEFAULT_AVATAR   =
            "https://cdn.discordapp.com/attachments/0/0/anticheat.png";

    private static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // ─────────────────────────────────────────────────────

    public DiscordWebhookManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    // ════════════════════════════════════════════════════
    //  CONFIG
    // ════════════════════════════════════════════════════

    public String getWebhookUrl() {
        // The value is trimmed so stray spaces around a pasted URL never reach validation or the
        // HTTP request; a null result becomes an empty string.
        String url = plugin.getConfig().getString("discord.webhook-url", "");
        return url != null ? url.trim() : "";
    }

    public boolean isEnabled() {
        // All three must hold: a non-empty URL, one accepted by isValidUrl, and discord.enabled
        // not set to false, where a missing key counts as true.
        String url = getWebhookUrl();
        return !url.isEmpty() && isValidUrl(url)
                && plugin.getConfig().getBoolean("discord.enabled", true);
    }

    /**
     * Persists the trimmed URL and ties discord.enabled to it: a non-empty URL turns alerts on,
     * while null or blank clears the URL and turns them off. The URL is not validated here, so
     * isEnabled can still return false afterwards.
     */
    public void setWebhookUrl(String url) {
        if (url == null) url = "";
        url = url.trim();
        plugin.getConfig().set("discord.webhook-url", url);
        plugin.getConfig().set("discord.enabled", !url.isEmpty());
        plugin.saveConfig();
        if (!url.isEmpty()) {
            // Only the masked form is logged, so the token after the last slash does not appear in
            // the console.
            plugin.getLogger().info("[AntiCheat] Discord webhook set to: "
                    + maskUrl(url));
        } else {
            plugin.getLogger().info("[AntiCheat] Discord webhook cleared.");
        }
    }

    /**
     * First requires one of four https prefixes: discord.com, discordapp.com, canary.discord.com
     * or ptb.discord.com.
     */
    public boolean isValidUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        if (!url.startsWith("https://discord.com/api/webhooks/")
                && !url.startsWith("https://discordapp.com/api/webhooks/")
                && !url.startsWith("https://canary.discord.com/api/webhooks/")
                && !url.startsWith("https://ptb.discord.com/api/webhooks/")) {
            return false;
        }
        // A URL passes if it matches WEBHOOK_PATTERN or contains /api/webhooks/. Every accepted
        // prefix contains that path, so a canary URL is accepted even though the pattern's host
        // group does not list it.
        return WEBHOOK_PATTERN.matcher(url).matches()
                || url.contains("/api/webhooks/");
    }

    /** Mask webhook URL for safe logging — hide everything from the last '/' on. */
    public String maskUrl(String url) {
        // Null, or anything shorter than 20 characters, is fully hidden.
        if (url == null || url.length() < 20) return "***";
        // Keep at most 42 chars before the last '/', which precedes the token
        int slash = url.lastIndexOf('/');
        if (slash > 0) {
            return url.substring(0, Math.min(42, slash)) + "/***";
        }
        // Reached only when there is no slash or the only slash is at index 0; the length check
        // above guarantees 20 characters exist.
        return url.substring(0, 20) + "***";
    }

    // ════════════════════════════════════════════════════
    //  SEND ALERT  (online player)
    // ════════════════════════════════════════════════════

    /**
     * Sends a flag alert to the Discord webhook asynchronously.
     *
     * @param player    the flagged player
     * @param reason    the check/reason string
     * @param ip        the player's IP address
     */
    public void sendAlert(Player player, String reason, String ip) {
        if (!isEnabled()) return;
        if (player == null) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Rate limit: same player within cooldown
        Long last = lastSent.get(uuid);
        // A repeat alert for the same player is dropped, not delayed: with the last alert at 1000
        // and now at 1200, 200 < 350, so nothing is sent.
        if (last != null && (now - last) < COOLDOWN_MS) return;
        // The timestamp is stored before the global check, so an alert that is later delayed still
        // starts the player's cooldown.
        lastSent.put(uuid, now);

        // Global rate limit
        synchronized (this) {
            // When any alert claimed the global slot less than 250 ms ago, this one is rescheduled
            // instead of dropped.
            if ((now - lastGlobalSend) < GLOBAL_COOLDOWN_MS) {
                // Delay sending by a bit
                long delay = GLOBAL_COOLDOWN_MS - (now - lastGlobalSend);
                // Milliseconds become ticks at 50 ms per tick, plus one to round up. A last global
                // send at 1000 and now at 1100 leave 150 ms, so 150 / 50 + 1 = 4 ticks.
                // lastGlobalSend is not moved on this path.
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () ->
                        sendAlertInternal(player.getName(), uuid.toString(), ip, reason),
                        delay / 50 + 1);
                return;
            }
            // The check and the update happen in one synchronized block, so two concurrent alerts
            // cannot both find the slot free.
            lastGlobalSend = now;
        }

        // Name and UUID are captured as strings before the task is queued, so the async task only
        // works with plain values.
        final String name = player.getName();
        final String uuidStr = uuid.toString();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                sendAlertInternal(name, uuidStr, ip, reason));
    }

    /**
     * Variant for offline players, given their name, UUID and IP.
     */
    public void sendAlertOffline(String playerName, UUID uuid, String ip, String reason) {
        // Same cooldowns as sendAlert, except that a null UUID skips the per-player check and is
        // reported as "unknown".
        if (!isEnabled()) return;
        long now = System.currentTimeMillis();
        if (uuid != null) {
            Long last = lastSent.get(uuid);
            if (last != null && (now - last) < COOLDOWN_MS) return;
            lastSent.put(uuid, now);
        }
        // Both branches set lastGlobalSend to now, so this path never waits. It only pushes the
        // global window forward for later sendAlert calls.
        synchronized (this) {
            if ((now - lastGlobalSend) < GLOBAL_COOLDOWN_MS) {
                // Sent anyway without delay
                lastGlobalSend = now;
            } else {
                lastGlobalSend = now;
            }
        }
        final String uuidStr = uuid != null ? uuid.toString() : "unknown";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                sendAlertInternal(playerName, uuidStr, ip, reason));
    }

    /** Sends a test message (async). */
    public void sendTest(CommandSender sender) {
        // When isEnabled is false the sender gets an error immediately and nothing is posted.
        if (!isEnabled()) {
            sender.sendMessage(ColorUtil.colorize(
                    "&cNo webhook configured. Use /discord-webhook <url>"));
            return;
        }
        String testName = sender.getName();
        // The HTTP call runs on an async task, and the reply is scheduled back with runTask so the
        // sender is messaged on the main server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The URL is read again inside the task, so it reflects any change made after the
            // isEnabled check.
            boolean ok = postJson(getWebhookUrl(), buildTestJson(testName));
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) {
                    sender.sendMessage(ColorUtil.colorize(
                            "&aTest message sent to Discord webhook!"));
                } else {
                    sender.sendMessage(ColorUtil.colorize(
                            "&cFailed to send test. Check console for details & verify URL."));
                }
            });
        });
    }

    // ════════════════════════════════════════════════════
    //  INTERNAL
    // ════════════════════════════════════════════════════

    private void sendAlertInternal(String playerName, String uuid,
                                   String ip, String reason) {
        // Runs on an async task, possibly ticks after the alert was queued. The URL is re-read, so
        // an alert queued before the URL was cleared is dropped silently.
        String url = getWebhookUrl();
        if (url.isEmpty()) return;
        String server = plugin.getConfig().getString("discord.server-name", "");
        if (server == null) server = "";
        String json = buildFlagJson(playerName, uuid, ip, reason, server.trim());
        boolean ok = postJson(url, json);
        // postJson already logs failures; this extra line, naming the player, appears only when
        // debug.enabled is true.
        if (!ok && plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().warning("[AntiCheat] Discord webhook POST failed for " + playerName);
        }
    }

    /** Build the full Discord embed JSON for a flag alert. */
    private String buildFlagJson(String playerName, String uuid, String ip,
                                 String reason, String server) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // this runs on async tasks. UTC with a literal Z gives the ISO-8601 string used by the
        // embed timestamp.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = isoFmt.format(new Date());
        String ipDisplay = ip != null ? ip : "unknown";
        // The JSON is assembled by string concatenation, so every interpolated value goes through
        // escapeJson first.
        String safeReason = escapeJson(reason);
        String safePlayer = escapeJson(playerName);
        String safeServer = escapeJson(server);
        String pluginName = plugin.getDisplayName();
        String safePlugin = escapeJson(pluginName);

        // Color based on reason severity
        int color = 0xE74C3C; // red default
        // Tests run in order and the first match wins: a reason containing both "kick" and "alert"
        // becomes blue. A null reason, or one with no match, keeps the default.
        if (reason != null) {
            String rl = reason.toLowerCase();
            if (rl.contains("alert")) color = 0x3498DB;       // blue
            else if (rl.contains("rubberband")) color = 0x9B59B6; // purple
            else if (rl.contains("kick")) color = 0xFEE75C;   // yellow
        }

        StringBuilder fields = new StringBuilder();
        fields.append("{\"name\":\"Player\",\"value\":\"`").append(safePlayer).append("`\",\"inline\":true},");
        fields.append("{\"name\":\"UUID\",\"value\":\"`").append(escapeJson(uuid)).append("`\",\"inline\":true},");
        fields.append("{\"name\":\"IP Address\",\"value\":\"`").append(escapeJson(ipDisplay)).append("`\",\"inline\":true},");
        fields.append("{\"name\":\"Reason\",\"value\":\"`").append(safeReason).append("`\",\"inline\":false},");
        // <t:seconds:F> is Discord's timestamp markup, shown in each viewer's local time; epoch
        // millis are divided by 1000 to get seconds.
        fields.append("{\"name\":\"Time\",\"value\":\"<t:").append(System.currentTimeMillis() / 1000).append(":F>\",\"inline\":false}");
        // The leading comma keeps the array valid, since Time is otherwise the last field; a blank
        // server-name omits the Server field.
        if (!safeServer.isEmpty()) {
            fields.append(",{\"name\":\"Server\",\"value\":\"`").append(safeServer).append("`\",\"inline\":true}");
        }

        // Resolve webhook username and avatar
        String cfgUsername = plugin.getConfig().getString("discord.username", "");
        String username = (cfgUsername != null && !cfgUsername.trim().isEmpty()
                && !cfgUsername.trim().equals(DEFAULT_USERNAME))
                ? cfgUsername.trim() : pluginName;
        String safeUsername = escapeJson(username);
        String cfgAvatar = plugin.getConfig().getString("discord.avatar-url", "");
        String avatarField = "";
        // The avatar_url key is added only when the configured value starts with http; otherwise
        // Discord's default avatar for the webhook applies.
        if (cfgAvatar != null && !cfgAvatar.trim().isEmpty()
                && cfgAvatar.startsWith("http")) {
            avatarField = ",\"avatar_url\":\"" + escapeJson(cfgAvatar.trim()) + "\"";
        }

        // The escaped player name is reused as a path segment of the thumbnail URL.
        return "{\"username\":\"" + safeUsername + "\""
                + avatarField
                + ",\"embeds\":[{"
                + "\"title\":\"" + safePlugin + " Alert\","
                + "\"description\":\"Player flagged by " + safePlugin + "\","
                + "\"color\":" + color + ","
                + "\"fields\":[" + fields + "],"
                + "\"thumbnail\":{\"url\":\"https://mc-heads.net/avatar/" + safePlayer + "/64\"},"
                + "\"footer\":{\"text\":\"" + safePlugin + " • Bukkit 1.21.1\"},"
                + "\"timestamp\":\"" + ts + "\""
                + "}]}";
    }

    /**
     * Uses the same timestamp format and username fallback as buildFlagJson, but adds no avatar
     * and no player fields, only the sender's name.
     */
    private String buildTestJson(String senderName) {
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        isoFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = isoFmt.format(new Date());
        String safeSender = escapeJson(senderName);
        String pluginName = plugin.getDisplayName();
        String safePlugin = escapeJson(pluginName);
        String cfgUsername = plugin.getConfig().getString("discord.username", "");
        String username = (cfgUsername != null && !cfgUsername.trim().isEmpty()
                && !cfgUsername.trim().equals(DEFAULT_USERNAME))
                ? cfgUsername.trim() : pluginName;
        return "{\"username\":\"" + escapeJson(username) + "\","
                + "\"embeds\":[{"
                + "\"title\":\"" + safePlugin + " — Test Webhook\","
                + "\"description\":\"✅ Webhook is working! Triggered by **" + safeSender + "**.\","
                + "\"color\":3066993,"
                + "\"fields\":["
                + "{\"name\":\"Status\",\"value\":\"Connected and ready to receive alerts from " + safePlugin + "\",\"inline\":false},"
                + "{\"name\":\"Time\",\"value\":\"<t:" + System.currentTimeMillis() / 1000 + ":F>\",\"inline\":false}"
                + "],"
                + "\"footer\":{\"text\":\"" + safePlugin + " Test\"},"
                + "\"timestamp\":\"" + ts + "\""
                + "}]}";
    }

    // ════════════════════════════════════════════════════
    //  HTTP POST
    // ════════════════════════════════════════════════════

    /**
     * Sends a POST JSON request using pure HttpURLConnection.
     * Returns true on HTTP 200/204 (success), false otherwise.
     * Never throws — all exceptions are caught and false is returned.
     */
    private boolean postJson(String webhookUrl, String json) {
        // conn stays null until openConnection succeeds, so the finally block only disconnects a
        // connection that exists.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(webhookUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect and read waits are each limited to 5 seconds, so an unreachable host cannot
            // hold the async worker indefinitely.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "AntiCheat-Plugin/1.0");

            byte[] payload = json.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, not the string length, because characters
            // such as ✅ or — take several bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(payload.length));

            // try-with-resources closes the body stream before the response is requested.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
                os.flush();
            }

            // This call completes the request and blocks until the status line arrives or the read
            // timeout fires.
            int status = conn.getResponseCode();
            // Only 200 and 204 count as success
            if (status == 200 || status == 204) return true;

            // Log any other status with the error body
            String errBody = "";
            // getErrorStream can return null when the server sends no body. A failure while
            // reading it is swallowed, so the status is still logged.
            try (InputStream es = conn.getErrorStream()) {
                if (es != null) errBody = new String(es.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
            plugin.getLogger().warning("[AntiCheat] Discord webhook returned HTTP "
                    + status + ": " + errBody);
            return false;

        } catch (Exception e) {
            plugin.getLogger().warning("[AntiCheat] Discord webhook error: " + e.getMessage());
            return false;
        } finally {
            // Runs on success, failure and exception alike, releasing the connection each time.
            if (conn != null) conn.disconnect();
        }
    }

    // ════════════════════════════════════════════════════
    //  HELPERS
    // ════════════════════════════════════════════════════

    /** Escape a string for inclusion in a JSON string value. */
    private String escapeJson(String s) {
        // Null becomes an empty string, so missing values show as empty text. Backslashes are
        // replaced first; doing it after the quote step would double the backslashes that step
        // adds.
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /** Removes the player from the rate-limit cache. */
    public void removePlayer(UUID uuid) {
        // Drops the player's cooldown timestamp, so their next alert is not throttled and the map
        // no longer holds the entry. An absent UUID is a no-op.
        lastSent.remove(uuid);
    }
}
