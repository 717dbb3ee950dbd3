// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only the enchantments AntiCheat names.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment SWEEPING_EDGE = of("sweeping_edge", 3);
    public static final Enchantment KNOCKBACK = of("knockback", 2);
    public static final Enchantment POWER = of("power", 5);
    public static final Enchantment FEATHER_FALLING = of("feather_falling", 4);
    public static final Enchantment DEPTH_STRIDER = of("depth_strider", 3);
    public static final Enchantment SOUL_SPEED = of("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = of("swift_sneak", 3);
    public static final Enchantment RIPTIDE = of("riptide", 3);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);
    public static final Enchantment AQUA_AFFINITY = of("aqua_affinity", 1);
    public static final Enchantment DENSITY = of("density", 5);
    public static final Enchantment BREACH = of("breach", 4);
    public static final Enchantment WIND_BURST = of("wind_burst", 3);

    private static Enchantment of(String key, int max) {
        return new Enchantment() {
            // Gives the key in upper case here (for example SHARPNESS), while Bukkit's server
            // returns the legacy name, such as DAMAGE_ALL.
            @Override public String getName() { return key.toUpperCase(); }
            @Override public int getMaxLevel() { return max; }
        };
    }

    @Deprecated public abstract String getName();
    public abstract int getMaxLevel();
    @Override public String toString() { return "Enchantment[minecraft:" + getName().toLowerCase() + "]"; }
}
