// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): only the members AntiCheat calls.
package org.bukkit.potion;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration, amplifier;

    /**
     * Bukkit's PotionEffect also keeps ambient, particle and icon flags; this stub keeps only
     * type, duration and amplifier.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    @Override public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
