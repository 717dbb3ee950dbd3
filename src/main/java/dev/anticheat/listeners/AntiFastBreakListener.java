/*
 * Flags blocks broken sooner than vanilla mining allows. A BlockDamageEvent records which block a
 * player started to mine, when, and with which item. On the BlockBreakEvent of that block the
 * vanilla break time is computed: the tool's speed (its tier when it fits the block, else 1), plus
 * Efficiency level²+1 on a fitting tool, times 1 + 0.2 per Haste level, times the Mining Fatigue
 * penalty, gives a damage per tick of speed / hardness / (30 if the block drops with that tool,
 * else 100); the block breaks after ceil(1 / damage) ticks, and at once when one tick is enough.
 * The tool matching is deliberately broad, so any doubt makes the expected time shorter. A break
 * faster than 70% of that time less two ticks (lag-scaled), or of a non-instant block with no
 * damage event first, adds a point; the threshold clears the state and bans. removePlayer should
 * be called on quit.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class AntiFastBreakListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    private static final long   TICK_MS = 50L;
    /** Vanilla accepts a break once 70% of the progress is done. */
    private static final double MIN_FRACTION = 0.7;
    /** Ticks of slack on top, for packet timing. */
    private static final double SLACK_TICKS = 2.0;
    private static final int    DEFAULT_VL = 3;
    private static final long   VL_RESET_MS = 60_000L;

    /** Where and when a player started mining. */
    private record DigStart(String world, int x, int y, int z, long ms, ItemStack tool) {
        boolean is(Block b) {
            return b.getX() == x && b.getY() == y && b.getZ() == z && b.getWorld().getName().equals(world);
        }
    }

    private enum ToolKind { PICKAXE, SHOVEL, AXE, HOE, SWORD, SHEARS, NONE }

    private final Map<UUID, DigStart> digStart = new HashMap<>();
    private final Map<UUID, Integer> breakVL = new HashMap<>();
    private final Map<UUID, Long> lastFlagMs = new HashMap<>();

    public AntiFastBreakListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        Block b = event.getBlock();
        ItemStack tool = event.getItemInHand();
        digStart.put(event.getPlayer().getUniqueId(), new DigStart(b.getWorld().getName(),
                b.getX(), b.getY(), b.getZ(), System.currentTimeMillis(), tool == null ? null : tool.clone()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        DigStart start = digStart.remove(uuid);
        if (!plugin.getConfig().getBoolean("checks.fastbreak", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (isExempt(player)) return;

        Block block = event.getBlock();
        Material type = block.getType();
        float hardness = type.getHardness();
        if (hardness <= 0) return; // instant (0) or unbreakable (-1)

        ItemStack held = player.getInventory().getItemInMainHand();
        int ticks = breakTicks(player, type, hardness, held);
        if (start != null && start.is(block)) {
            // A tool switched mid-dig: the faster of the two is allowed.
            ticks = Math.min(ticks, breakTicks(player, type, hardness, start.tool()));
        }
        if (ticks <= 1) return; // breaks within one tick of starting

        String name = type.name();
        if (start == null || !start.is(block)) {
            flag(player, "FastBreak[NoStart] block=" + name + " expected=" + ticks + "t");
            return;
        }

        long elapsed = System.currentTimeMillis() - start.ms();
        double minMs = Math.max(0, (ticks * MIN_FRACTION - SLACK_TICKS) * TICK_MS) / TPSUtil.lagCompensationFactor();
        if (elapsed < minMs) {
            flag(player, "FastBreak[Speed] block=" + name + " took=" + elapsed + "ms min="
                    + Math.round(minMs) + "ms expected=" + ticks * TICK_MS + "ms");
        } else {
            debugLog(player, "break ok block=" + name + " took=" + elapsed + "ms min=" + Math.round(minMs) + "ms");
        }
    }

    private void flag(Player player, String info) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastFlagMs.get(uuid);
        int vl = (last != null && now - last > VL_RESET_MS) ? 0 : breakVL.getOrDefault(uuid, 0);
        vl++;
        breakVL.put(uuid, vl);
        lastFlagMs.put(uuid, now);
        int needed = plugin.getConfig().getInt("settings.fastbreak-vl-threshold", DEFAULT_VL);
        debugLog(player, info + " VL=" + vl + "/" + needed);
        if (vl >= needed) {
            removePlayer(uuid);
            bm.banPlayer(player, info);
        }
    }

    // ── Vanilla break time ────────────────────────────────────────────────────

    /** Ticks the block takes with this tool; 1 means it breaks at once. */
    private int breakTicks(Player player, Material block, float hardness, ItemStack tool) {
        ToolKind kind = kindOf(tool);
        double speed = 1.0;
        boolean fits = fits(kind, block);
        if (fits) speed = toolSpeed(kind, tool.getType(), block);
        if (speed > 1.0) {
            int eff = tool.getEnchantmentLevel(Enchantment.EFFICIENCY);
            if (eff > 0) speed += eff * eff + 1;
        }
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) speed *= 1.0 + 0.2 * (haste.getAmplifier() + 1);
        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        if (fatigue != null) {
            speed *= switch (fatigue.getAmplifier()) {
                case 0 -> 0.3;
                case 1 -> 0.09;
                case 2 -> 0.0027;
                default -> 8.1E-4;
            };
        }
        boolean canHarvest = !needsTool(block) || (fits && (kind == ToolKind.PICKAXE || kind == ToolKind.SHOVEL
                || kind == ToolKind.SWORD || kind == ToolKind.SHEARS));
        double damage = speed / hardness / (canHarvest ? 30.0 : 100.0);
        if (damage >= 1.0) return 1;
        return (int) Math.ceil(1.0 / damage);
    }

    private ToolKind kindOf(ItemStack tool) {
        if (tool == null) return ToolKind.NONE;
        String n = tool.getType().name();
        if (n.endsWith("_PICKAXE")) return ToolKind.PICKAXE;
        if (n.endsWith("_SHOVEL"))  return ToolKind.SHOVEL;
        if (n.endsWith("_AXE"))     return ToolKind.AXE;
        if (n.endsWith("_HOE"))     return ToolKind.HOE;
        if (n.endsWith("_SWORD"))   return ToolKind.SWORD;
        if (n.equals("SHEARS"))     return ToolKind.SHEARS;
        return ToolKind.NONE;
    }

    private double toolSpeed(ToolKind kind, Material tool, Material block) {
        String b = block.name();
        if (kind == ToolKind.SWORD) return b.equals("COBWEB") ? 15.0 : 1.5;
        if (kind == ToolKind.SHEARS) {
            if (b.equals("COBWEB") || b.endsWith("_LEAVES")) return 15.0;
            return b.endsWith("_WOOL") ? 5.0 : 2.0;
        }
        String t = tool.name();
        if (t.startsWith("WOODEN_"))    return 2.0;
        if (t.startsWith("STONE_"))     return 4.0;
        if (t.startsWith("IRON_"))      return 6.0;
        if (t.startsWith("DIAMOND_"))   return 8.0;
        if (t.startsWith("NETHERITE_")) return 9.0;
        if (t.startsWith("GOLDEN_"))    return 12.0;
        return 12.0; // an unknown tier gets the fastest one
    }

    /**
     * Whether the tool kind speeds up mining this block. Broad on purpose: a wrong "fits" only
     * makes the check more lenient.
     */
    private boolean fits(ToolKind kind, Material block) {
        String b = block.name();
        return switch (kind) {
            case PICKAXE -> isStoneLike(b);
            case SHOVEL  -> b.contains("DIRT") || b.contains("SAND") && !b.contains("SANDSTONE")
                    || b.contains("GRAVEL") || b.contains("CLAY") || b.contains("SNOW") || b.contains("MUD")
                    || b.contains("GRASS_BLOCK") || b.contains("PODZOL") || b.contains("MYCELIUM")
                    || b.contains("FARMLAND") || b.contains("SOUL_") || b.contains("CONCRETE_POWDER");
            case AXE     -> isWoody(b);
            case HOE     -> b.endsWith("_LEAVES") || b.contains("HAY") || b.contains("SCULK") || b.contains("MOSS")
                    || b.contains("SPONGE") || b.contains("WART_BLOCK") || b.contains("SHROOMLIGHT")
                    || b.equals("TARGET");
            case SWORD   -> b.equals("COBWEB") || b.contains("BAMBOO") || b.endsWith("_LEAVES") || b.contains("VINE")
                    || b.contains("MELON") || b.contains("PUMPKIN") || b.contains("COCOA");
            case SHEARS  -> b.equals("COBWEB") || b.endsWith("_LEAVES") || b.endsWith("_WOOL") || b.contains("VINE");
            case NONE    -> false;
        };
    }

    private boolean isStoneLike(String b) {
        return b.contains("STONE") || b.contains("ORE") || b.contains("OBSIDIAN") || b.contains("DEEPSLATE")
                || b.contains("ANDESITE") || b.contains("DIORITE") || b.contains("GRANITE") || b.contains("TUFF")
                || b.contains("CALCITE") || b.contains("BRICK") || b.contains("TERRACOTTA")
                || b.contains("CONCRETE") && !b.contains("POWDER") || b.contains("BASALT")
                || b.contains("NETHERRACK") || b.contains("PRISMARINE") || b.contains("QUARTZ")
                || b.contains("AMETHYST") || b.contains("ICE") || b.contains("DEBRIS") || b.contains("COPPER")
                || b.contains("_BLOCK") || b.contains("ANVIL") || b.contains("FURNACE") || b.contains("SMOKER")
                || b.contains("RAIL") || b.contains("IRON") || b.contains("DRIPSTONE") || b.contains("PURPUR")
                || b.contains("SPAWNER") || b.contains("HOPPER") || b.contains("CAULDRON") || b.contains("ANCHOR")
                || b.contains("LANTERN") || b.contains("BELL") || b.contains("OBSERVER") || b.contains("DISPENSER")
                || b.contains("DROPPER") || b.contains("PISTON") || b.contains("CHAIN") || b.contains("STAND");
    }

    private boolean isWoody(String b) {
        return b.contains("LOG") || b.contains("WOOD") || b.contains("PLANKS") || b.contains("STEM")
                || b.contains("HYPHAE") || b.contains("OAK") || b.contains("SPRUCE") || b.contains("BIRCH")
                || b.contains("JUNGLE") || b.contains("ACACIA") || b.contains("MANGROVE") || b.contains("CHERRY")
                || b.contains("BAMBOO") || b.contains("CRIMSON") || b.contains("WARPED") || b.contains("CHEST")
                || b.contains("TABLE") || b.contains("BOOKSHELF") || b.contains("BARREL") || b.contains("LADDER")
                || b.contains("PUMPKIN") || b.contains("MELON") || b.contains("BANNER") || b.contains("SIGN")
                || b.contains("JUKEBOX") || b.contains("NOTE_BLOCK") || b.contains("LECTERN")
                || b.contains("COMPOSTER") || b.contains("BEEHIVE") || b.contains("BEE_NEST")
                || b.contains("CAMPFIRE") || b.contains("LOOM") || b.contains("MUSHROOM") || b.contains("COCOA");
    }

    /**
     * Blocks that drop nothing (and so mine at the 1/100 rate) without a pickaxe, kept to ones
     * that surely need it: stone, ores, obsidian, bricks and metal blocks; cobweb without a sword
     * or shears; snow without a shovel.
     */
    private boolean needsTool(Material block) {
        String b = block.name();
        return b.equals("STONE") || b.equals("COBBLESTONE") || b.equals("DEEPSLATE") || b.equals("COBBLED_DEEPSLATE")
                || b.endsWith("_ORE") || b.equals("OBSIDIAN") || b.equals("CRYING_OBSIDIAN")
                || b.equals("ANDESITE") || b.equals("DIORITE") || b.equals("GRANITE") || b.equals("TUFF")
                || b.equals("SANDSTONE") || b.equals("RED_SANDSTONE") || b.equals("NETHERRACK")
                || b.equals("END_STONE") || b.equals("STONE_BRICKS") || b.equals("BRICKS")
                || b.equals("IRON_BLOCK") || b.equals("GOLD_BLOCK") || b.equals("DIAMOND_BLOCK")
                || b.equals("EMERALD_BLOCK") || b.equals("NETHERITE_BLOCK") || b.equals("ANCIENT_DEBRIS")
                || b.equals("BLACKSTONE") || b.equals("BASALT") || b.equals("COBWEB")
                || b.equals("SNOW_BLOCK") || b.equals("SNOW");
    }

    // ── Exemption and state ───────────────────────────────────────────────────

    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || player.isDead()
                || vm.hasJoinGrace(uuid);
    }

    public void removePlayer(UUID uuid) {
        digStart.remove(uuid);
        breakVL.remove(uuid);
        lastFlagMs.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][FastBreak] " + player.getName() + " » " + msg);
    }
}
