/*
 * Detects landings from a fall that should hurt but produce no FALL damage event. It tracks each
 * player's highest airborne Y and ground state across move events. On a landing it computes the
 * drop, and if the drop reaches the threshold and no exemption applies it puts the player in
 * pendingBan and schedules a check four ticks later. onFallDamage removes the player from
 * pendingBan when the server fires a FALL event, and the delayed task bans only if the entry is
 * still there. Teleport, exemption, quit and the wind-charge skip flag all clear or bypass this
 * tracking.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * NoFall check.
 *
 * Detection logic (pending-ban with delayed fall-event check):
 *   - Each tick, track the player's Y position while airborne to record the
 *     "peak Y" (highest recent altitude).
 *   - The moment the player touches the ground, compute the fall distance
 *     = (peakY - landingY - 1). If >= 3.2 blocks and the fall is not
 *     legitimately negated → mark the player pendingBan.
 *   - Four ticks later, check whether an EntityDamageEvent(FALL) was fired for
 *     them. If it was NOT (and they're online, alive and without teleport or
 *     damage grace) → ban.
 *
 * Why delayed, not same-tick:
 *   A check in the same PlayerMoveEvent cannot see a FALL event that the
 *   server fires afterwards, so the check is scheduled a few ticks later.
 *
 * Exemptions:
 *   - Cobweb
 *   - Water / lava / climbables
 *   - Slime / honey / powder snow / hay bales / beds / berry bushes / scaffolding
 *   - Leaf blocks
 *   - Slow Falling, Levitation, Jump Boost, Feather Falling boots
 *   - Teleport grace, Damage grace, Join grace
 *   - fall damage gamerule false
 *   - Flying / allowed flight / gliding / in vehicle / dead
 */
public class NoFallListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final BanManager      bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * Highest Y seen while airborne since the last landing; removed on landing, teleport,
     * exemption and quit.
     */
    private final Map<UUID, Double>  peakY      = new HashMap<>();
    /**
     * Missing entries default to true, so a player first seen in the air is not treated as just
     * landing.
     */
    private final Map<UUID, Boolean> wasOnGround = new HashMap<>();
    /**
     * Cleared when EntityDamageEvent(FALL) fires for a player.
     * If still present a few ticks later, the fall was negated → ban.
     */
    private final Set<UUID> pendingBan = new HashSet<>();
    /**
     * When a player hits the ground while a Wind Charge knockback is
     * scheduled (or already applied), the landing is triggered by that
     * impulse — not by a genuine fall. We flag the UUID here so onMove
     * skips fall-damage computation for that single landing event.
     */
    private final Set<UUID> skipNextLanding = new HashSet<>();

    /**
     * Compared with peak minus landing Y minus LANDING_BUFFER. Example: a peak of 80 and a landing
     * at 75 give 80 − 75 − 1 = 4, which is at least 3.2 and so is evaluated.
     */
    private static final double FALL_THRESHOLD    = 3.2; // minimum fall distance that must produce a FALL event
    private static final double LANDING_BUFFER    = 1.0; // subtracted from the measured drop

    public NoFallListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    // ── Core detection ────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Disabled or lagging: the event is ignored and ground and peak tracking are not advanced.
        if (!plugin.getConfig().getBoolean("checks.nofall", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player p    = event.getPlayer();
        UUID   uuid = p.getUniqueId();
        Location to  = event.getTo();
        if (to == null) return;

        // Exemption resets tracking as if grounded, so a fall that began while exempt is never
        // measured.
        if (isExempt(p)) {
            peakY.remove(uuid);
            wasOnGround.put(uuid, true);
            pendingBan.remove(uuid);
            return;
        }

        // Ground state also counts a solid block 0.1 or 0.6 below, not only the server's ground
        // flag.
        boolean onGround = isOnGround(p, to);
        boolean wasGround = wasOnGround.getOrDefault(uuid, true);
        wasOnGround.put(uuid, onGround);

        if (!onGround) {
            double currY = to.getY();
            // If no peak is stored, getOrDefault returns currY itself, the comparison fails and
            // putIfAbsent stores it. Later, only a higher Y replaces it.
            if (currY > peakY.getOrDefault(uuid, currY)) {
                peakY.put(uuid, currY);
            } else {
                peakY.putIfAbsent(uuid, currY);
            }
            // Nothing else happens while airborne.
            return;
        }

        // Just landed this tick
        if (!wasGround) {
            // Consume the Wind Charge flag so the landing from the
            // Wind Charge bounce is ignored.
            if (skipNextLanding.remove(uuid)) {
                // The flag is consumed by exactly one landing, and the peak is discarded so the
                // next fall is measured fresh.
                debugLog(p, "skipNextLanding flag set — landing skipped (wind charge immunity)");
                peakY.remove(uuid);
                return;
            }

            // No peak means the player was never seen airborne since the last reset, so there is
            // no fall to measure.
            Double peak = peakY.remove(uuid);
            if (peak == null) return;

            if (isInCobweb(p)) { debugLog(p, "in cobweb — skip NoFall"); return; }

            // The landing is ignored when the drop, less the one-block buffer, is below the
            // threshold.
            double fallDist = peak - to.getY() - LANDING_BUFFER;
            if (fallDist < FALL_THRESHOLD) return;

            if (isFallNegated(p, to)) {
                debugLog(p, "fall negated legitimately (fallDist=" + fmt(fallDist) + ")");
                return;
            }

            // Mark pending — check if Bukkit fires EntityDamageEvent(FALL) shortly after.
            // If it does NOT → the server didn't see the fall → ban.
            pendingBan.add(uuid);
            debugLog(p, "NoFall pending — fallDist=" + fmt(fallDist));

            // The delayed task lets a FALL event fired after this move reach onFallDamage first.
            // It runs on the server thread four ticks later.
            new BukkitRunnable() {
                @Override public void run() {
                    // Removing the entry here means one landing can lead to at most one ban
                    // attempt.
                    if (!pendingBan.remove(uuid)) return; // fall event fired — server accepted it
                    if (!p.isOnline() || p.isDead()) return;
                    // Grace is checked again because it may have started during the four-tick
                    // wait.
                    if (vm.hasTeleportGrace(uuid) || vm.hasDamageGrace(uuid)) return;
                    debugLog(p, "NoFall confirmed — no FALL event received, banning");
                    bm.banPlayer(p, "NoFall");
                }
            }.runTaskLater(plugin, 4L);
        }
    }

    // ── Block break — restarts the fall measurement at the current height ───

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        // Restarts a measured fall at the player's current height, dropping any higher peak, so
        // the drop is counted from the break; a grounded player has no peak to restart.
        if (isExempt(p)) return;
        UUID uuid = p.getUniqueId();
        peakY.replace(uuid, p.getLocation().getY());
    }

    // ── Teleport — resets fall tracking ──────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Runs for every player without an exemption check, and drops any pending ban from a
        // landing just before the teleport.
        UUID uuid = event.getPlayer().getUniqueId();
        peakY.remove(uuid);
        wasOnGround.put(uuid, true);
        pendingBan.remove(uuid);
    }

    // ── EntityDamageEvent — clears pending ban when fall damage is received ───

    @EventHandler(priority = EventPriority.MONITOR)
    public void onFallDamage(EntityDamageEvent event) {
        // Registered without ignoreCancelled, so a cancelled FALL event still clears the pending
        // ban.
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player p)) return;

        // Server fired the fall event — clear pending ban regardless of cancelled state.
        if (pendingBan.remove(p.getUniqueId())) {
            debugLog(p, "FALL event received (cancelled=" + event.isCancelled() + ") — pendingBan cleared");
        }
    }

    // ── Negation check ────────────────────────────────────────────────────────

    private boolean isFallNegated(Player p, Location landing) {
        // Any single condition counts as negated, and the landing is then ignored without
        // scheduling a check.
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (p.hasPotionEffect(PotionEffectType.LEVITATION))   return true;
        if (p.isGliding())                                    return true;

        ItemStack boots = p.getInventory().getBoots();
        if (boots != null && boots.containsEnchantment(Enchantment.FEATHER_FALLING)) return true;

        if (p.isInWater()) return true;

        Material feet      = landing.getBlock().getType();
        // Lava in either the landing block or the block one above it negates the fall.
        Material aboveFeet = landing.clone().add(0, 1, 0).getBlock().getType();
        if (feet == Material.LAVA || aboveFeet == Material.LAVA) return true;

        // No-damage surfaces: check feet and 1-2 blocks below
        for (int y_off = 0; y_off >= -2; y_off--) {
            // Checks the landing block and the two blocks below it at offsets 0, −1 and −2.
            Material m = landing.clone().add(0, y_off, 0).getBlock().getType();
            if (isSafeBlock(m)) return true;
        }

        // Climbable
        if (isOnClimbable(landing)) return true;
        // Leaf blocks
        if (isLeafBlock(feet)) return true;

        UUID uuid = p.getUniqueId();

        // Grace windows
        if (vm.hasTeleportGrace(uuid)) return true;
        // Grace checks come after the block checks. Any active teleport, damage or join grace
        // negates the fall.
        if (vm.hasDamageGrace(uuid)) {
            return true;
        }
        if (vm.hasJoinGrace(uuid)) return true;

        // Wind-charge landings are handled by markSkipNextLanding
        // at the top of onMove, so they never reach this point.

        return false;
    }

    private boolean isSafeBlock(Material m) {
        // Materials on which a landing does not count as a fall needing damage.
        return switch (m) {
            case SLIME_BLOCK, HONEY_BLOCK, COBWEB, POWDER_SNOW,
                 HAY_BLOCK, SWEET_BERRY_BUSH, SCAFFOLDING,
                 WATER, BUBBLE_COLUMN,
                 WHITE_BED, ORANGE_BED, MAGENTA_BED, LIGHT_BLUE_BED,
                 YELLOW_BED, LIME_BED, PINK_BED, GRAY_BED,
                 LIGHT_GRAY_BED, CYAN_BED, PURPLE_BED, BLUE_BED,
                 BROWN_BED, GREEN_BED, RED_BED, BLACK_BED -> true;
            default -> false;
        };
    }

    private boolean isOnClimbable(Location loc) {
        // Only the landing block itself is tested, not the blocks around it.
        return switch (loc.getBlock().getType()) {
            case SCAFFOLDING, LADDER, VINE,
                 TWISTING_VINES, TWISTING_VINES_PLANT,
                 WEEPING_VINES,  WEEPING_VINES_PLANT,
                 CAVE_VINES,     CAVE_VINES_PLANT,
                 KELP,           KELP_PLANT -> true;
            default -> false;
        };
    }

    private boolean isLeafBlock(Material m) {
        // Any material whose name ends in _LEAVES matches.
        return m.name().endsWith("_LEAVES");
    }

    private boolean isInCobweb(Player p) {
        Location loc = p.getLocation();
        double px = loc.getX(), py = loc.getY(), pz = loc.getZ();
        // Scans a grid of offsets from −0.8 to 0.8 horizontally and −0.5 to 2.0 vertically, so a
        // cobweb beside or above the player also exempts the landing.
        for (double xo = -0.8; xo <= 0.8; xo += 0.4)
        for (double zo = -0.8; zo <= 0.8; zo += 0.4)
        for (double yo = -0.5; yo <= 2.0; yo += 0.5) {
            Material m = loc.getWorld().getBlockAt(
                (int) Math.floor(px + xo),
                (int) Math.floor(py + yo),
                (int) Math.floor(pz + zo)
            ).getType();
            if (m == Material.COBWEB) return true;
        }
        return false;
    }

    private boolean isOnGround(Player p, Location to) {
        // The server ground flag wins outright; otherwise a solid block 0.1 or 0.6 below also
        // counts as ground.
        if (p.isOnGround()) return true;
        if (to.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) return true;
        return to.clone().subtract(0, 0.6, 0).getBlock().getType().isSolid();
    }

    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();

        // A null rule value is not treated as disabled; only an explicit false exempts the player.
        Boolean fallDmg = p.getWorld().getGameRuleValue(GameRule.FALL_DAMAGE);
        if (fallDmg != null && !fallDmg) return true;
        // Jump Boost exempts the player entirely, which also clears their tracking in onMove.
        if (p.hasPotionEffect(PotionEffectType.JUMP_BOOST)) return true;

        // Unlike the movement check, this one also exempts players who merely may fly and players
        // in teleport grace.
        return p.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(p.getUniqueId())
            || gm == GameMode.CREATIVE
            || gm == GameMode.SPECTATOR
            || p.isDead()
            || p.isInsideVehicle()
            || p.isFlying()
            || p.getAllowFlight() // Survival-but-flight
            || vm.hasJoinGrace(p.getUniqueId())
            || vm.hasTeleportGrace(p.getUniqueId());
    }

    // ── Events ────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clears every per-player set so leftover state cannot affect a rejoin.
        removePlayer(event.getPlayer().getUniqueId());
    }

    /**
     * Marks a UUID to have their next ground-contact landing ignored, so the
     * landing that results from a Wind Charge knockback is not evaluated for
     * fall damage.
     */
    public void markSkipNextLanding(UUID uuid) {
        // Stays set until the player's next landing consumes it or removePlayer clears it.
        skipNextLanding.add(uuid);
    }

    public void removePlayer(UUID uuid) {
        // Clearing pendingBan here makes a still-scheduled task return at its first check without
        // banning.
        peakY.remove(uuid);
        wasOnGround.remove(uuid);
        pendingBan.remove(uuid);
        skipNextLanding.remove(uuid);
    }

    /**
     * Reads the debug setting on every call, like the movement listener.
     */
    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][NoFall] " + p.getName() + " » " + msg);
    }

    /**
     * Formats to two decimals for debug output only.
     */
    private String fmt(double v) { return String.format("%.2f", v); }
}
