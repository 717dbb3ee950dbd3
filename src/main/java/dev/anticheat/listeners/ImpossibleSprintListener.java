/*
 * Flags sprinting while blocking or sneaking with horizontal movement, driven by PlayerMoveEvent.
 * Consecutive suspicious events are counted in persistTicks. From the fifth one on, a violation is
 * added at most once per 500 ms, and lastFlagMs enforces that spacing. The ban threshold is read
 * from config and defaults to 2. Stopping sprinting or becoming exempt clears all three maps; an
 * innocent sprinting event clears only the streak.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * ImpossibleSprint Check
 * Kullanıcı sprint yaparken kalkanla blokluyor veya sneak yapıyor ve aynı anda
 * yatayda hareket ediyorsa yakalanır.
 *
 * Eşik: 5 tick art arda bu durumlardan biri yakalanırsa VL artar.
 */
public class ImpossibleSprintListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * Violations per player; they survive innocent sprinting events and are cleared only by reset.
     */
    private final Map<UUID, Integer> vl            = new HashMap<>();
    // Kaç tick art arda şüpheli hareket yakalandı
    private final Map<UUID, Integer> persistTicks  = new HashMap<>();
    // Son flag zamanı (çoklu flag engeli)
    private final Map<UUID, Long>    lastFlagMs    = new HashMap<>();

    // Ayarlanabilir (config: impossiblesprint-vl-threshold)
    private static final int DEFAULT_BAN_VL = 2;
    /**
     * The fifth consecutive suspicious event is the first one that can add a violation.
     */
    private static final int MIN_VIOLATION_TICKS = 5;
    private static final long FLAG_COOLDOWN_MS   = 500L; // aynı oyuncuya max 1 flag / 500ms

    public ImpossibleSprintListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.impossiblesprint", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID uuid     = player.getUniqueId();

        // Sadece sprint yapıyorsa kontrol et
        if (!player.isSprinting()) {
            // Stopping sprinting clears vl as well as the streak.
            reset(uuid);
            return;
        }

        if (isExempt(player)) { reset(uuid); return; }

        boolean isBlocking  = player.isBlocking();
        boolean isSneaking  = player.isSneaking();
        boolean isHandRaised = player.isHandRaised();

        // Sprint + (kalkan | sneak | el kaldırmış) = şüpheli kombinasyon
        if (!isBlocking && !isSneaking && !isHandRaised) {
            // An innocent sprinting event ends the streak but keeps vl.
            persistTicks.remove(uuid);
            return;
        }

        Location from = event.getFrom();
        Location to   = event.getTo();
        // Konum değişimi hesapla
        double moveDist = 0;
        // With a missing location the distance stays 0, which the blocking and sneaking tests
        // below treat as not moving.
        if (to != null && from != null) {
            double dx = to.getX() - from.getX();
            double dz = to.getZ() - from.getZ();
            moveDist = Math.sqrt(dx * dx + dz * dz);
        }

        // Sadece el kaldırılmışsa atla
        if (isHandRaised && !isBlocking && !isSneaking) {
            // isHandRaised can be true together with blocking or sneaking, so the skip applies
            // only when both of the others are false.
            persistTicks.remove(uuid);
            return;
        }
        // Kalkan sadece sprint sırasında hareket varsa şüpheli
        if (isBlocking && moveDist < 0.01) {
            // Blocking needs at least 0.01 blocks of horizontal movement to count.
            persistTicks.remove(uuid);
            return;
        }
        // Sneak sırasında 0.1'den fazla hareket varsa şüpheli
        if (isSneaking && moveDist < 0.1) {
            // Sneaking needs at least 0.1. When blocking and sneaking together, both tests apply,
            // so 0.05 of movement ends the streak here.
            persistTicks.remove(uuid);
            return;
        }

        // Şüpheli durum: hareket var → tick say
        int ticks = persistTicks.merge(uuid, 1, Integer::sum);

        // The streak is never reset after a flag. Once past five, every further suspicious event
        // can add a violation, limited only by the cooldown.
        if (ticks < MIN_VIOLATION_TICKS) return;

        // Spam koruması
        long now  = System.currentTimeMillis();
        Long last = lastFlagMs.get(uuid);
        // A cooldown return adds nothing. With sustained movement, the fifth event gives vl 1 and
        // an event at least 500 ms later gives vl 2, which bans at the default threshold.
        if (last != null && (now - last) < FLAG_COOLDOWN_MS) return;
        lastFlagMs.put(uuid, now);

        // The threshold is read on every flag, so config changes apply immediately; any value of 1
        // or less bans on the first flag.
        int banVl = plugin.getConfig().getInt("settings.impossiblesprint-vl-threshold", DEFAULT_BAN_VL);
        int newVl = vl.merge(uuid, 1, Integer::sum);
        debugLog(player, "ImpossibleSprint — sprinting while " + (isBlocking ? "blocking" : isSneaking ? "sneaking" : "hand raised") + " persist=" + ticks + "ticks vl=" + newVl + "/" + banVl);

        if (newVl >= banVl) {
            // All three maps are cleared before the ban.
            reset(uuid);
            bm.banPlayer(player, "ImpossibleSprint");
        }
    }

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        // Flying players and players allowed to fly are also exempt.
        return player.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(player.getUniqueId())
            || gm == GameMode.CREATIVE
            || gm == GameMode.SPECTATOR
            || player.isDead()
            || player.isInsideVehicle()
            || player.isFlying()
            || player.getAllowFlight()
            || vm.hasJoinGrace(player.getUniqueId())
            || vm.hasTeleportGrace(player.getUniqueId());
    }

    private void reset(UUID uuid) {
        vl.remove(uuid);
        persistTicks.remove(uuid);
        lastFlagMs.remove(uuid);
    }

    public void removePlayer(UUID uuid) { reset(uuid); }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG][ImpossibleSprint] " + player.getName() + " » " + msg);
        }
    }
}
