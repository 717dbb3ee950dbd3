/*
 * Flags melee critical hits dealt while the server sees the attacker as having stayed on the
 * ground. A repeating task counts, for each online player, the ticks spent grounded since they
 * last left the ground. On each player melee hit, the base damage is divided by an expected value
 * from the attack-damage attribute and Sharpness. A ratio near a crit multiplier, with no recent
 * airtime to explain it, adds a point and can lead to BanManager.banPlayer. A 200 ms cooldown
 * limits how often one player can be flagged.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class CritListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    /**
     * A ratio between these bounds counts as a critical hit, bracketing the well-known vanilla 1.5
     * multiplier.
     */
    private static final double CRIT_RATIO_LOW  = 1.4;
    private static final double CRIT_RATIO_HIGH = 1.6;

    /**
     * A crit is only accepted if the player left the ground fewer than this many ticks ago.
     */
    private static final int RECENTLY_AIRBORNE_TICKS = 5;

    private static final long FLAG_COOLDOWN_MS = 200L;
    private final Map<UUID, Integer> critVL = new HashMap<>();
    private final Map<UUID, Long> lastFlagTime = new HashMap<>();
    /**
     * Consecutive grounded ticks per player; 0 means off the ground on the last sample.
     */
    private final Map<UUID, Integer> ticksSinceAirborne = new HashMap<>();

    private BukkitTask tickTask;

    public CritListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();

        // Starts after a 1-tick delay and repeats every tick for as long as this listener exists.
        tickTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::tickAirborne, 1L, 1L
        );
    }

    // Counts ticks spent on the ground since the player was last airborne
    private void tickAirborne() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            // Each grounded tick adds one, and any airborne tick resets the count, so the value is
            // the time since the player last left the ground.
            if (serverOnGround(p.getLocation())) {
                ticksSinceAirborne.put(uuid, ticksSinceAirborne.getOrDefault(uuid, 0) + 1);
            } else {
                ticksSinceAirborne.put(uuid, 0);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("checks.crit", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        // Pattern matching both filters for a Player damager and binds it for use below.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;
        if (isExempt(player)) return;

        UUID uuid = player.getUniqueId();

        // The cooldown is tested before any damage maths, so flags for one player are at least 200
        // ms apart.
        long now = System.currentTimeMillis();
        Long last = lastFlagTime.get(uuid);
        if (last != null && (now - last) < FLAG_COOLDOWN_MS) return;

        double baseDamage = event.getDamage(EntityDamageEvent.DamageModifier.BASE);
        double expectedBase = computeExpectedBase(player);
        // A missing attribute gives -1, and that hit is skipped rather than divided by.
        if (expectedBase <= 0) return;

        // Vanilla's crit multiplies only the attribute damage, so the Sharpness part is taken off
        // both sides. Example: an expected value of 10.0 with Sharpness V (3.0) and a base of 13.5
        // give (13.5 - 3.0) / (10.0 - 3.0) = 1.5, which lies inside the band.
        double sharpBonus = expectedBase - player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue();
        // With no attribute damage left (Weakness) there is no crit to find, and no zero to divide by.
        if (expectedBase <= sharpBonus) return;
        double ratio = (baseDamage - sharpBonus) / (expectedBase - sharpBonus);

        if (ratio < CRIT_RATIO_LOW || ratio > CRIT_RATIO_HIGH) return;
        // Recent airtime can explain the crit, so those hits add no points.
        if (canLegitimatelyCrit(player)) return;

        lastFlagTime.put(uuid, now);

        int vl = critVL.getOrDefault(uuid, 0) + 1;
        critVL.put(uuid, vl);

        // With the default threshold of 1, the first flagged hit leads straight to a ban.
        int needed = plugin.getConfig().getInt("settings.crit-vl-threshold", 1);

        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Crit] " + player.getName()
                    + " on-ground crit base=" + String.format("%.2f", baseDamage)
                    + " expected=" + String.format("%.2f", expectedBase)
                    + " ratio=" + String.format("%.2f", ratio)
                    + " VL=" + vl + "/" + needed);

        if (vl >= needed) {
            // The counter is cleared before banPlayer, so the next flag starts again from zero.
            critVL.remove(uuid);
            bm.banPlayer(player, "Crit on-ground ratio=" + String.format("%.2f", ratio));
        }
    }

    private double computeExpectedBase(Player player) {
        AttributeInstance attr =
                player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (attr == null) return -1;
        // getValue includes modifiers, such as the held weapon's own attack damage.
        double base = attr.getValue();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand != null) {
            int sharp = hand.getEnchantmentLevel(Enchantment.SHARPNESS);
            // Example: Sharpness V adds 0.5 × 6 = 3.0.
            if (sharp > 0) base += 0.5 * (sharp + 1);
        }
        return base;
    }

    private boolean canLegitimatelyCrit(Player player) {
        UUID uuid = player.getUniqueId();
        // A player the tick task has never sampled defaults to Integer.MAX_VALUE, which counts as
        // not recently airborne.
        int groundTicks = ticksSinceAirborne.getOrDefault(uuid, Integer.MAX_VALUE);
        boolean recentlyAirborne = groundTicks < RECENTLY_AIRBORNE_TICKS;
        if (!recentlyAirborne) return false;
        // Recent airtime only counts if the player is not in a vehicle, in water, blind or on a
        // climbable block.
        if (player.isInsideVehicle()) return false;
        if (player.isInWater()) return false;
        if (player.hasPotionEffect(PotionEffectType.BLINDNESS)) return false;

        // Only the block at the feet is checked for climbables, not the one below.
        Block feetBlock = player.getLocation().getBlock();
        Material feetMat = feetBlock.getType();
        if (isClimbable(feetMat)) return false;

        return true;
    }

    private boolean isClimbable(Material m) {
        return m == Material.LADDER
                || m == Material.VINE
                || m == Material.SCAFFOLDING
                || m == Material.TWISTING_VINES
                || m == Material.TWISTING_VINES_PLANT
                || m == Material.WEEPING_VINES
                || m == Material.WEEPING_VINES_PLANT
                || m == Material.CAVE_VINES
                || m == Material.CAVE_VINES_PLANT;
    }

    /**
     * Same five-point test as the movement check: any solid block 0.02 below the centre or the
     * corners 0.3 out on X and Z counts as ground.
     */
    private boolean serverOnGround(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        final double HALF_WIDTH = 0.3;
        double groundCheckY = loc.getY() - 0.02;
        double[][] offsets = {
                {-HALF_WIDTH,-HALF_WIDTH},{+HALF_WIDTH,-HALF_WIDTH},{-HALF_WIDTH,+HALF_WIDTH},{+HALF_WIDTH,+HALF_WIDTH},{0,0}
        };
        for (double[] off : offsets) {
            Block below = world.getBlockAt(
                    (int)Math.floor(loc.getX() + off[0]),
                    (int)Math.floor(groundCheckY),
                    (int)Math.floor(loc.getZ() + off[1])
            );
            if (below.getType().isSolid()) return true;
        }
        return false;
    }

    /**
     * Unlike the movement check, flying players and those in damage grace are not exempt here.
     */
    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || gm == GameMode.SPECTATOR || gm == GameMode.CREATIVE
                || player.isDead()
                || vm.hasJoinGrace(uuid) || vm.hasTeleportGrace(uuid);
    }

    /**
     * Clears every per-player map; the tick task adds entries for all online players each tick.
     */
    public void removePlayer(UUID uuid) {
        critVL.remove(uuid);
        lastFlagTime.remove(uuid);
        ticksSinceAirborne.remove(uuid);
    }
}
