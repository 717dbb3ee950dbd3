/*
 * Each server tick, this listener examines every online player's vertical movement while airborne.
 * It counts runs of sustained climbing or near-zero vertical change and bans after BAN_VL
 * detections. Per-player JetpackState lives in a concurrent map. An exemption, or touching ground,
 * water, lava, a vehicle, cobweb, a climbable block or slime, deletes the whole entry, so counters and
 * the baseline Y survive only one uninterrupted airborne stretch. Within that stretch the first
 * tick records lastY, and later ticks derive dy from it and feed first the ascent counter and then
 * the hover counter. flag raises the violation count and removes the state once the ban threshold
 * is reached.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * JETPACK — Fly/Jetpack Hack Detection
 * ════════════════════════════════════════════════════════════════════════════
 *
 * ── Metode Deteksi ──────────────────────────────────────────────────────────
 * Dijalankan setiap tick untuk semua pemain yang sedang di udara:
 *   - Ascent: dy >= MIN_UP_DY selama ASCENT_TICKS tick berturut-turut.
 *   - Hover : |dy| < HOVER_BAND selama HOVER_TICKS tick berturut-turut
 *             setelah lebih dari 5 tick di udara.
 * Ban setelah BAN_VL pelanggaran.
 *
 * Exempt: di ground, air, lava, kendaraan, cobweb, ladder/vine, slime block,
 * fly, elytra, levitation, slow falling, join/teleport grace.
 *
 * ── Per-player State ────────────────────────────────────────────────────────
 *   vl          : akumulasi pelanggaran
 *   jetTicks    : jumlah tick berturut-turut Y naik
 *   hoverTicks  : jumlah tick berturut-turut Y hampir tidak berubah
 *   airTicks    : jumlah tick di udara
 *   lastY       : posisi Y di tick sebelumnya
 *   prevDy      : dy di tick sebelumnya
 */
public class JetpackListener implements Listener {

    private final AntiCheatPlugin    plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    // ── Per-player state ──────────────────────────────────────────────────────

    private static class JetpackState {
        // Jetpack track
        int     vl              = 0;
        /**
         * jetTicks and hoverTicks return to zero whenever their run breaks and after each
         * detection, while airTicks only grows until the state is removed.
         */
        int     jetTicks        = 0;
        int     hoverTicks      = 0;
        int     airTicks        = 0;
        /**
         * Double.MIN_VALUE marks that no airborne Y has been recorded yet; the first airborne tick
         * stores the real Y and returns without measuring.
         */
        double  lastY           = Double.MIN_VALUE;
        /**
         * Starting at 0 means the first measured dy only has to exceed 0 to pass the ascent
         * momentum test.
         */
        double  prevDy          = 0.0;
    }

    /**
     * A ConcurrentHashMap; checkPlayer is invoked for one player after another on the main
     * thread.
     */
    private final Map<UUID, JetpackState> state = new ConcurrentHashMap<>();

    // ── Scheduler tick untuk akumulasi berbasis waktu ─────────────────────────
    private BukkitTask tickTask;

    // ── Konstanta ─────────────────────────────────────────────────────────────

    /** Minimum kenaikan Y per tick (dalam blocks) untuk dihitung sebagai ascent. */
    private static final double MIN_UP_DY = 0.08;

    /**
     * Consecutive qualifying rising ticks needed for one Ascent detection.
     */
    private static final int ASCENT_TICKS = 5;

    /**
     * Largest absolute per-tick Y change, in blocks, still counted as hovering.
     */
    private static final double HOVER_BAND = 0.03;

    /**
     * Consecutive hovering ticks needed for one Hover detection.
     */
    private static final int HOVER_TICKS = 6;

    /** Berapa kali pelanggaran terdeteksi sebelum ban. */
    private static final int BAN_VL = 2;


    /**
     * The manager instances are fetched once, and the task handle is kept in tickTask.
     */
    public JetpackListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();

        // Jalankan checker setiap tick untuk semua online player
        this.tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, 1L, 1L);
    }

    // ── Tick handler ──────────────────────────────────────────────────────────

    private void tickAll() {
        Bukkit.getOnlinePlayers().forEach(this::checkPlayer);
    }

    private void checkPlayer(Player p) {
        // When the config flag or the lag guard stops the check, existing state is left untouched,
        // so counters resume from where they were once checking resumes.
        if (!plugin.getConfig().getBoolean("checks.jetpack", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        UUID uuid = p.getUniqueId();

        // ── Exemptions ────────────────────────────────────────────────────
        if (isExempt(p)) {
            // Exemption discards all state, so violations gathered before an exemption do not
            // carry past it.
            state.remove(uuid);
            return;
        }

        JetpackState s = state.computeIfAbsent(uuid, k -> new JetpackState());

        Location loc = p.getLocation();

        // Cek apakah player sedang di udara (search airborne untuk jetpack)
        boolean onGround = p.isOnGround();
        boolean inWater  = p.isInWater() || p.isSwimming();
        boolean inLava   = loc.getBlock().getType() == Material.LAVA;
        boolean inVeh    = p.isInsideVehicle();
        boolean inCobweb = isInCobweb(p);
        boolean climbing = isOnClimbable(p);
        boolean onSlime  = isOnSlimeBlock(p);

        // Any contact with ground or assisted motion deletes the state; the next airborne tick
        // starts a fresh entry with lastY unset, airTicks 0 and vl 0.
        if (onGround || inWater || inLava || inVeh || inCobweb || climbing || onSlime) {
            state.remove(uuid);
            return;
        }

        // Kita hanya analisis dy saat player airborne
        if (s.lastY == Double.MIN_VALUE) {
            s.lastY = loc.getY();
            return;
        }
        // Positive dy means upward. airTicks counts only measured ticks, so the baseline tick is
        // not included.
        double dy = loc.getY() - s.lastY;
        s.lastY = loc.getY();
        s.airTicks++;

        // ── Deteksi 1: JetpackAscentAccumulation ─────────────────────────
        // Player terus naik secara konsisten: jetTicks berturut-turut dengan
        // dy >= MIN_UP_DY, dy tidak turun jauh dari tick sebelumnya, dan dy < 0.5.
        //
        // Jetpack/fly: dy konsisten ≥ MIN_UP_DY per tick selama ASCENT_TICKS berturut.
        if (dy >= MIN_UP_DY && dy > s.prevDy * 0.8 && !wasRecentlyOnSlime(p) && dy < 0.5) {
            // Example: prevDy 0.10 and dy 0.09 pass, since 0.09 is at least 0.08, above 0.10 × 0.8
            // = 0.08, and below 0.5. A dy of 0.07, or slime up to three blocks below, resets the
            // run.
            s.jetTicks++;
            if (s.jetTicks >= ASCENT_TICKS) {
                flag(p, uuid, "Jetpack[Ascent] consecutive=" + s.jetTicks
                    + " dy=" + fmt(dy));
                s.jetTicks = 0;
                // Returning after an Ascent detection skips both the prevDy update and the hover
                // test for this tick.
                return;
            }
        } else {
            s.jetTicks = 0;
        }
        // prevDy is stored after the ascent test, so the next tick compares its dy with this one.
        s.prevDy = dy;

        // ── Deteksi 2: JetpackHover ───────────────────────────────────────
        // Player diam mengambang for >= HOVER_TICKS berturut di udara.
        // Gravity selalu menyebabkan dy negatif di udara — player yang melawan gravity
        // sambil diam adalah indikasi kuat jetpack aktif.
        //
        // Guard: airTicks > 5 memastikan player sudah cukup lama di udara
        // (bukan baru melompat — jump peak bisa flat sebentar).
        if (s.airTicks > 5 && Math.abs(dy) < HOVER_BAND) {
            // airTicks above 5 means at least six measured airborne ticks. From then on, six
            // consecutive ticks with dy between -0.03 and 0.03 produce one Hover detection.
            s.hoverTicks++;
            if (s.hoverTicks >= HOVER_TICKS) {
                flag(p, uuid, "Jetpack[Hover] hoverTicks=" + s.hoverTicks
                    + " airTicks=" + s.airTicks);
                // hoverTicks returns to zero after a detection, so a continuing hover needs
                // another six ticks to flag again.
                s.hoverTicks = 0;
            }
        } else {
            s.hoverTicks = 0;
        }
    }

    // ── Helper: Apakah posisi di sekitar player ada cobweb? ────────────────────
    /**
     * Cegah FP dari player di cobweb (gerak vertikal melambat).
     */
    private boolean isInCobweb(Player p) {
        // Samples offsets of -0.3, 0 and 0.3 on X and Z at heights 0, 0.5, 1.0 and 1.5 above the
        // feet. That is 36 block lookups covering the player's width and height.
        Location loc = p.getLocation();
        double px = loc.getX(), py = loc.getY(), pz = loc.getZ();
        double[] offsets = {-0.3, 0.0, 0.3};
        for (double ox : offsets) {
            for (double oz : offsets) {
                for (double oy = 0.0; oy <= 1.5; oy += 0.5) {
                    // Math.floor before the int cast maps negative coordinates to the correct
                    // block; a plain cast of -0.5 would give 0 instead of -1.
                    Block b = loc.getWorld().getBlockAt(
                        (int) Math.floor(px + ox),
                        (int) Math.floor(py + oy),
                        (int) Math.floor(pz + oz));
                    if (b.getType() == Material.COBWEB) return true;
                }
            }
        }
        return false;
    }

    /** Player berdiri di slime block atau melompat dari sana. */
    private boolean isOnSlimeBlock(Player p) {
        Location loc = p.getLocation();
        // Probes 0.1, 0.4, 0.7, 1.0 and 1.3 blocks below the feet; the next step, 1.6, is past the
        // 1.5 limit.
        for (double oy = -0.1; oy >= -1.5; oy -= 0.3) {
            Block b = loc.clone().add(0, oy, 0).getBlock();
            if (b.getType() == Material.SLIME_BLOCK) return true;
        }
        return false;
    }

    /** Slime bounce bisa terjadi beberapa tick setelah lepas dari slime block. */
    private boolean wasRecentlyOnSlime(Player p) {
        Location loc = p.getLocation();
        // Probes from 0.5 to 3.0 blocks below in 0.5 steps; these values are exact in binary, so
        // 3.0 itself is tested.
        for (double oy = -0.5; oy >= -3.0; oy -= 0.5) {
            Block b = loc.clone().add(0, oy, 0).getBlock();
            if (b.getType() == Material.SLIME_BLOCK) return true;
        }
        return false;
    }

    /** Player di ladder / vine — naik vertikal secara normal. */
    private boolean isOnClimbable(Player p) {
        // Only the block at the player's feet is inspected; the VINES and KELP name tests match
        // every material whose name contains those words.
        Material blockType = p.getLocation().getBlock().getType();
        return blockType == Material.LADDER
            || blockType == Material.VINE
            || blockType == Material.SCAFFOLDING
            || blockType.name().contains("VINES")
            || blockType.name().contains("KELP")
            || blockType == Material.TWISTING_VINES
            || blockType == Material.WEEPING_VINES
            || blockType == Material.CAVE_VINES;
    }

    // ── Helper: flag + auto-ban ────────────────────────────────────────────────
    private void flag(Player p, UUID uuid, String reason) {
        JetpackState s = state.get(uuid);
        // Without state there is nothing to count, so a missing entry produces no detection.
        if (s == null) return;
        s.vl++;
        debugLog(p, reason + " vl=" + s.vl + "/" + BAN_VL);
        // vl is never decremented and state is deleted on landing. With BAN_VL at 2, a ban
        // therefore needs two detections within one airborne stretch; the first only logs.
        if (s.vl >= BAN_VL) {
            state.remove(uuid);
            bm.banPlayer(p, "Jetpack " + reason);
        }
    }

    // ── Exemption utama ───────────────────────────────────────────────────────

    private boolean isExempt(Player p) {
        UUID uuid = p.getUniqueId();
        GameMode gm = p.getGameMode();
        // Besides permission, whitelist and mode, the check skips flying, gliding and dead
        // players, levitation and slow-falling effects, and join or teleport grace.
        return p.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(uuid)
            || gm == GameMode.SPECTATOR
            || gm == GameMode.CREATIVE
            || p.isFlying()
            || p.isGliding()
            || p.isDead()
            // Exempt jika player membawa efek levitasi apapun
            || p.hasPotionEffect(PotionEffectType.LEVITATION)
            || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
            || vm.hasJoinGrace(uuid)
            || vm.hasTeleportGrace(uuid);
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public void removePlayer(UUID uuid) {
        // Dropping the state means the player's next airborne tick starts from an unset baseline.
        state.remove(uuid);
    }

    private void debugLog(Player p, String msg) {
        // debug.enabled is read per call.
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Jetpack] " + p.getName() + " » " + msg);
    }

    /**
     * Four decimals, so small dy values near the 0.03 and 0.08 thresholds are visible in logs.
     */
    private String fmt(double v) {
        return String.format("%.4f", v);
    }
}
