// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent): damage is kept per modifier; getDamage() is the BASE part.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageModifier { BASE, HARD_HAT, BLOCKING, ARMOR, RESISTANCE, MAGIC, ABSORPTION }
    public enum DamageCause { CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, FALL, FIRE, LAVA, ENTITY_EXPLOSION, VOID, MAGIC, CUSTOM, FLY_INTO_WALL }

    private final DamageCause cause;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee); this.cause = cause; modifiers.put(DamageModifier.BASE, damage);
    }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return getDamage(DamageModifier.BASE); }
    /**
     * Only BASE changes here, while Bukkit's setDamage also rescales the other modifiers to the
     * new base.
     */
    public void setDamage(double damage) { modifiers.put(DamageModifier.BASE, damage); }
    @Deprecated public double getDamage(DamageModifier type) { return modifiers.getOrDefault(type, 0.0); }
    /**
     * Adds any modifier silently here, while Bukkit throws UnsupportedOperationException for a
     * modifier the event lacks.
     */
    @Deprecated public void setDamage(DamageModifier type, double damage) { modifiers.put(type, damage); }
    public final double getFinalDamage() { return modifiers.values().stream().mapToDouble(Double::doubleValue).sum(); }
}
