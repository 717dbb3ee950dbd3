// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): only the effect types AntiCheat names.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType MINING_FATIGUE = of("mining_fatigue");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType LEVITATION = of("levitation");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");
    public static final PotionEffectType DOLPHINS_GRACE = of("dolphins_grace");
    public static final PotionEffectType CONDUIT_POWER = of("conduit_power");

    private static PotionEffectType of(String key) {
        // Upper-cases the key, so SLOWNESS gives "SLOWNESS"; Bukkit's deprecated getName gives
        // legacy names for some types, such as "SLOW" for slowness.
        return new PotionEffectType() { @Override public String getName() { return key.toUpperCase(); } };
    }

    @Deprecated public abstract String getName();
    @Override public String toString() { return "PotionEffectType[minecraft:" + getName().toLowerCase() + "]"; }
}
