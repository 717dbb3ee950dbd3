/*
 * Tracks how far each player has fallen from move events. When a player hits a living entity with
 * a mace, it compares the hit's damage with a ceiling built from that fall, the mace's Density and
 * Wind Burst levels, Strength and a mid-air multiplier. onMove keeps one MaceState per UUID in a
 * concurrent map. onAttack reads its peak fall distance, applies three tests, and resets the fall
 * after every mace hit so one fall counts for one hit only. Flags raise a violation count that
 * bans at BAN_VL, and clean hits lower it by one.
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

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Anti Mace Damage
 *
 * Detects mace hits that deal more damage than the tracked fall height allows.
 *
 * Maximum allowed mace damage:
 *   Base: 6.0 damage
 *   +4.0 per block fallen up to 3 blocks, +2.0 up to 8, +1.0 beyond (none up to 1.5 blocks)
 *   +0.5 per Density enchant level per block fallen
 *   +max(0, 0.9 * Wind Burst level - 3.0)
 *   +3.0 per Strength level
 *   x1.5 while falling
 *
 * What we detect:
 *   - Damage exceeds max + 2.0
 *   - Raw base damage above 50
 *   - Damage above 500 after falling less than 5 blocks
 *
 * Flagged hits raise the VL; clean hits let it decay.
 */
public class AntiMaceDamageListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final BanManager      bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * Per-player fall and violation state, created lazily by onMove or by a flagged hit, and
     * dropped on ban or through removePlayer.
     */
    private final Map<UUID, MaceState> state = new ConcurrentHashMap<>();

    // Thresholds
    private static final double BASE_MACE_DAMAGE    = 6.0;
    private static final double FALL_BONUS_PER_BLOCK = 1.0;
    /**
     * Example: a 7-block fall adds 3 * 4.0 + 4 * 2.0 = 20.0, so the base ceiling becomes 26.0.
     */
    private static final double FALL_BONUS_THRESHOLD = 1.5;  // Fall doesn't add until fall > 1.5
    private static final int    BAN_VL               = 3;
    /**
     * Independent of BAN_VL: debugVl counts flags toward an extra log line every DEBUG_VL flags
     * while debug is on.
     */
    private static final int    DEBUG_VL             = 5;    // VL threshold for "consistent" logging

    private static class MaceState {
        int    vl          = 0;
        int    debugVl     = 0;   // Separate VL for consistent/debug logging
        /**
         * Double.MIN_VALUE marks that no fall is in progress; it is restored on landing and after
         * each mace hit.
         */
        double fallStartY  = Double.MIN_VALUE; // Y where current fall started
        double maxFallDist = 0;
        double prevY       = Double.MIN_VALUE;
        boolean wasOnGround = true;
        int airTicks       = 0;
    }

    public AntiMaceDamageListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    /* Track fall height continuously */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // A disabled check or severe lag skips tracking entirely, so the stored fall distance
        // keeps its last value.
        if (!plugin.getConfig().getBoolean("checks.mace", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        MaceState st  = state.computeIfAbsent(uuid, k -> new MaceState());

        double y = player.getLocation().getY();

        /* Track fall */
        if (!player.isOnGround() && !player.isFlying() && !player.isInsideVehicle() && !player.isGliding()) {
            // The first airborne move after being grounded, or on a fresh state, anchors the fall
            // at the current Y.
            if (st.wasOnGround) {
                /* Just left ground — fall starts */
                st.fallStartY = y;
                st.maxFallDist = 0;
                st.wasOnGround = false;
            }
            // maxFallDist keeps the deepest drop below the anchor, so a small bounce does not
            // shrink it; start 80, lowest 71, now 72 still gives 9.
            if (st.fallStartY != Double.MIN_VALUE && y < st.fallStartY) {
                st.maxFallDist = Math.max(st.maxFallDist, st.fallStartY - y);
            } else if (st.fallStartY == Double.MIN_VALUE || y > st.fallStartY + 0.5) {
                // Rising more than half a block above the anchor moves the anchor up, so the fall
                // is then measured from the higher point.
                st.fallStartY = y;
                st.maxFallDist = 0;
            }
            st.airTicks++;
        } else {
            // Ground, flight, vehicles and gliding all end the fall and clear the measured
            // distance.
            st.fallStartY  = Double.MIN_VALUE;
            st.maxFallDist = 0;
            st.wasOnGround = true;
            st.airTicks    = 0;
        }
        st.prevY = y;
    }

    /* Check actual damage on hit */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("checks.mace", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        // Only player attackers against living targets reach the mace test, and exempt players
        // return before the held item is read.
        if (!(event.getDamager() instanceof Player damager)) return;
        if (!(event.getEntity()  instanceof LivingEntity)) return;

        UUID   uuid   = damager.getUniqueId();
        if (isExempt(damager)) return;

        ItemStack hand = damager.getInventory().getItemInMainHand();
        if (hand.getType() != Material.MACE) return;

        MaceState st = state.get(uuid);
        // A player with no recorded move is treated as having fallen zero blocks.
        double fallDist  = st != null ? st.maxFallDist : 0;
        // The falling flag uses the server's own fall distance, not the tracked one, to decide
        // whether the 1.5 multiplier applies.
        double maxAllowed = calculateMaxMaceDamage(damager, fallDist,
                !damager.isOnGround() && damager.getFallDistance() > 0);

        double actualDmg  = event.getDamage();
        double baseDmg    = event.getDamage(EntityDamageEvent.DamageModifier.BASE);

        boolean flagged   = false;
        String  reason    = "";

        /* Core: damage vs max allowed */
        if (actualDmg > maxAllowed + 2.0) {
            // Example: a 7-block fall with no enchants or Strength, hit from the ground, gives max
            // 26.0, so 28.5 damage flags while 28.0 does not.
            flagged = true;
            reason  = "MaceDamage[Impossible] dmg=" + fmt(actualDmg) + " max=" + fmt(maxAllowed);
        }

        /* Absolute cap on raw base damage */
        if (baseDmg > Math.max(50.0, maxAllowed + 2.0)) {
            // Each later test overwrites reason, so the message names the last test that fired.
            flagged = true;
            reason  = "MaceDamage[Base] rawBase=" + fmt(baseDmg) + " (legit max ~6+)";
        }

        /* Absolute hard cap — any single hit without a really long fall is impossible */
        if (actualDmg > 500 && fallDist < 5) {
            flagged = true;
            reason  = "MaceDamage[NoFall] dmg=" + fmt(actualDmg) + " but only fell " + fmt(fallDist) + "b";
        }

        // However many tests fail on one hit, the hit adds exactly one violation.
        if (flagged) {
            // A hit can flag before any move was tracked, so the state is created here.
            if (st == null) { st = new MaceState(); state.put(uuid, st); }
            st.vl++;
            st.debugVl++;
            debugLog(damager, reason + " vl=" + st.vl + "/" + BAN_VL);

            /* Debug mode: log consistent cheating */
            if (plugin.getConfig().getBoolean("debug.enabled", false) && st.debugVl >= DEBUG_VL) {
                debugLog(damager, "MaceDamage[Debug] CONSISTENT CHEATING DETECTED - " + reason);
                st.debugVl = 0; /* reset for next burst */
            }

            // With BAN_VL 3, three flagged hits ban unless clean hits in between each take one
            // back.
            if (st.vl >= BAN_VL) {
                // State is removed before the ban call, so any later hit starts from a fresh
                // record.
                state.remove(uuid);
                bm.banPlayer(damager, reason);
            }
        } else {
            /* Clean hit — slow decay */
            if (st != null) {
                st.vl     = Math.max(0, st.vl - 1);
                st.debugVl = Math.max(0, st.debugVl - 1);
            }
        }

        if (st != null) {
            // Clearing after every mace hit, flagged or not, means a follow-up hit without a new
            // fall is judged with zero fall distance.
            st.fallStartY  = Double.MIN_VALUE;
            st.maxFallDist = 0;
        }
    }

    /**
     * Builds the bound by addition and then scales it; 10 blocks, Density 2, Strength II and
     * falling give (6 + 24 + 10 + 6) * 1.5 = 69.0.
     */
    private double calculateMaxMaceDamage(Player player, double fallDist, boolean falling) {
        double max = BASE_MACE_DAMAGE;

        /* Fall bonus */
        if (fallDist > FALL_BONUS_THRESHOLD)
            max += Math.min(fallDist, 3) * 4.0 + Math.max(0, Math.min(fallDist, 8) - 3) * 2.0
                    + Math.max(0, fallDist - 8) * FALL_BONUS_PER_BLOCK;

        /* Enchants */
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item != null && item.hasItemMeta()) {
            int density  = item.getEnchantmentLevel(Enchantment.DENSITY);
            int windBurst= item.getEnchantmentLevel(Enchantment.WIND_BURST);
            if (density  > 0) max += density * 0.5 * fallDist;
            // Wind Burst adds nothing below level 4; level 4 adds 0.6 and level 5 adds 1.5.
            if (windBurst> 0) max += Math.max(0, (windBurst * 0.9) - 3.0);
        }

        /* Potions */
        PotionEffect str = player.getPotionEffect(PotionEffectType.STRENGTH);
        if (str != null) max += (str.getAmplifier() + 1) * 3.0;

        /* Mid-air hit multiplier */
        if (falling) max *= 1.5; /* generous */

        return max;
    }

    /**
     * Bypass permission, whitelist, creative or spectator mode, death, or join grace each skip the
     * check.
     */
    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        return p.hasPermission("anticheat.bypass")
                || wm.isWhitelisted(p.getUniqueId())
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || p.isDead()
                || vm.hasJoinGrace(p.getUniqueId());
    }

    /**
     * Drops a player's tracked state; within this listener, entries are otherwise removed only on
     * ban.
     */
    public void removePlayer(UUID uuid) { state.remove(uuid); }
    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][MaceDamage] " + p.getName() + " \u00bb " + msg);
    }
    /**
     * One decimal place, so 12.345 prints as 12.3, using the default locale's separator.
     */
    private String fmt(double d) { return String.format("%.1f", d); }
}
