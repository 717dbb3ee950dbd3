// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity, with the Damageable/Attributable parts AntiCheat calls).
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getEyeHeight();
    Location getEyeLocation();
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    boolean isGliding();
    void setGliding(boolean gliding);
    boolean isSwimming();
    void setSwimming(boolean swimming);
    boolean isSleeping();
    boolean isClimbing();
    boolean isRiptiding();
    AttributeInstance getAttribute(Attribute attribute);
    double getHealth();
    void setHealth(double health);
    @Deprecated double getMaxHealth();
}
