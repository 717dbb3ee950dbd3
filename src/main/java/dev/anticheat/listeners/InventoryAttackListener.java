/*
 * Tracks when each player last opened a container other than their own inventory. It bans a
 * survival or adventure player who damages an entity while that container has been open for at
 * least OPEN_GRACE_MS. onInventoryOpen writes a timestamp into containerOpenSince, and
 * onInventoryClose, onQuit and removePlayer delete it. onAttack only reads it, so an attack is
 * judged purely by whether an entry exists and how old it is. All handlers run at MONITOR
 * priority, after other listeners have settled each event's outcome.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Container-state tracker for KillauraInventory detection.
 *
 * Deteksi: menyerang entitas saat GUI container terbuka lebih lama dari
 * {@link #OPEN_GRACE_MS} — langsung ban.
 */
public class InventoryAttackListener implements Listener {

    private final AntiCheatPlugin   plugin;
    private final BanManager      bm;
    private final WhitelistManager wm;

    /** Timestamp kapan setiap pemain terakhir membuka container non-inventory. */
    private final Map<UUID, Long> containerOpenSince = new HashMap<>();

    /** Grace period setelah container dibuka. */
    private static final long OPEN_GRACE_MS = 100L;

    /**
     * The ban and whitelist managers are read from the plugin once, here, and those same instances
     * serve every later event.
     */
    public InventoryAttackListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.wm     = plugin.getWhitelistManager();
    }

    // ── Container tracking ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The enable flag and lag guard only gate recording; when either blocks it no timestamp is
        // stored, and onAttack then treats the player as having no container open.
        if (!plugin.getConfig().getBoolean("checks.inventoryattack", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (!(event.getPlayer() instanceof Player p)) return;

        // Hanya catat container (chest, furnace, dll) — bukan inventory pemain sendiri.
        // CRAFTING adalah ruang crafting 2x2 di dalam inventory; selalu terbuka
        // bersamaan dengan PLAYER inventory, bukan container terpisah.
        InventoryType type = event.getInventory().getType();
        if (type == InventoryType.CRAFTING || type == InventoryType.PLAYER) return;

        // Opening another container overwrites the timestamp, so the grace window always counts
        // from the most recent open.
        containerOpenSince.put(p.getUniqueId(), System.currentTimeMillis());
        debugLog(p, "container opened: " + type.name());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        // remove returns null when nothing was recorded, so the debug line appears only for
        // containers that were actually tracked.
        if (containerOpenSince.remove(p.getUniqueId()) != null) {
            debugLog(p, "container closed — state cleared");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry on quit stops a stale timestamp from applying to the player's next
        // session.
        containerOpenSince.remove(event.getPlayer().getUniqueId());
    }

    // ── Attack detection ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player p)) return;

        UUID uuid = p.getUniqueId();
        // Exemptions are tested before the map lookup, so exempt players are never banned even if
        // a timestamp exists for them.
        if (p.hasPermission("anticheat.bypass"))            return;
        if (wm.isWhitelisted(uuid))                         return;
        if (plugin.getViolationManager().hasJoinGrace(uuid))           return;
        // Creative/spectator dikecualikan
        GameMode mode = p.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return;

        Long openedAt = containerOpenSince.get(uuid);
        if (openedAt == null) return; // container tidak terbuka — serangan normal

        // Example: opened at 1000 ms and attacked at 1150 ms gives msOpen 150, which is at least
        // 100, so the player is banned; an attack at 1060 ms gives 60 and is only logged.
        long msOpen = System.currentTimeMillis() - openedAt;
        if (msOpen >= OPEN_GRACE_MS) {
            debugLog(p, "KillauraInventory — container open for " + msOpen + "ms, attack packet received (instant ban)");
            bm.banPlayer(p, "KillauraInventory");
        } else {
            debugLog(p, "attack within grace window (" + msOpen + "ms < " + OPEN_GRACE_MS + "ms) — ignored");
        }
    }

    /**
     * Same effect as the quit handler, for callers that need to drop a player's timestamp
     * directly.
     */
    public void removePlayer(UUID uuid) {
        containerOpenSince.remove(uuid);
    }

    /**
     * debug.enabled is read from config on every call, so toggling it takes effect immediately.
     */
    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][InvAttack] " + p.getName() + " » " + msg);
    }
}
