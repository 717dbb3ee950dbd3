// Stand-in for a living entity (org.bukkit.entity.LivingEntity): health, potion effects (counting down by tick), attributes.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class StandInEntity extends BaseEntity implements LivingEntity {
    /** Vanilla player defaults, in Attribute order. */
    private static final double[] DEFAULTS = {20, 0, 0.1, 1, 4, 1, 0.6, 0.08, 0.42, 3, 1, 4.5, 3, 1};

    private record Active(PotionEffect effect, long startTick) {}

    private final Map<PotionEffectType, Active> effects = new ConcurrentHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new ConcurrentHashMap<>();
    protected volatile double health = 20;
    protected volatile boolean gliding, swimming, sleeping, riptiding;

    StandInEntity(StandInServer server, EntityType type, Location loc, double width, double height) {
        super(server, type, UUID.randomUUID(), loc, width, height);
    }
    protected StandInEntity(StandInServer server, EntityType type, UUID uuid, Location loc, double width, double height) {
        super(server, type, uuid, loc, width, height);
    }

    /** Base value (settable) plus what vanilla adds: held weapon, Strength, Haste/Mining Fatigue, Speed/Slowness, sprint, Jump Boost. */
    @Override public AttributeInstance getAttribute(Attribute a) {
        if (!hasAttribute(a)) return null;
        return attributes.computeIfAbsent(a, k -> new AttributeInstance() {
            volatile double base = DEFAULTS[a.ordinal()];
            public double getBaseValue() { return base; }
            public void setBaseValue(double v) { base = v; }
            public double getValue() { return modified(a, base); }
        });
    }

    /** Mobs have no player-only attributes. */
    protected boolean hasAttribute(Attribute a) { return !a.name().startsWith("PLAYER_") && a != Attribute.GENERIC_ATTACK_SPEED; }
    /**
     * Always null here, so a mob's held weapon never adds to its attack damage, whereas in the
     * server the attribute modifiers of a mob's equipped item do apply.
     */
    protected ItemStack mainHand() { return null; }
    protected boolean sprintingNow() { return false; }
    private double level(PotionEffectType t) { PotionEffect e = getPotionEffect(t); return e == null ? 0 : e.getAmplifier() + 1; }

    private double modified(Attribute a, double v) {
        ItemStack hand = mainHand();
        double[] weapon = weapon(hand == null ? Material.AIR : hand.getType());
        return switch (a) {
            case GENERIC_ATTACK_DAMAGE -> v + weapon[0] + 3 * level(PotionEffectType.STRENGTH);
            case GENERIC_ATTACK_SPEED -> (v + weapon[1]) * (1 + 0.1 * level(PotionEffectType.HASTE)) * (1 - 0.1 * level(PotionEffectType.MINING_FATIGUE));
            case GENERIC_MOVEMENT_SPEED -> v * (1 + 0.2 * level(PotionEffectType.SPEED)) * (1 - 0.15 * level(PotionEffectType.SLOWNESS)) * (sprintingNow() ? 1.3 : 1);
            case GENERIC_SAFE_FALL_DISTANCE -> v + level(PotionEffectType.JUMP_BOOST);
            default -> v;
        };
    }

    /** {attack damage, attack speed} a held item adds, as vanilla's item modifiers. */
    private static double[] weapon(Material m) {
        return switch (m) {
            case WOODEN_SWORD -> new double[]{3, -2.4};
            case STONE_SWORD -> new double[]{4, -2.4};
            case IRON_SWORD -> new double[]{5, -2.4};
            case DIAMOND_SWORD -> new double[]{6, -2.4};
            case NETHERITE_SWORD -> new double[]{7, -2.4};
            case WOODEN_AXE -> new double[]{6, -3.2};
            case IRON_AXE -> new double[]{8, -3.1};
            case DIAMOND_AXE -> new double[]{8, -3};
            case NETHERITE_AXE -> new double[]{9, -3};
            case MACE -> new double[]{5, -3.4};
            case TRIDENT -> new double[]{8, -2.9};
            case WOODEN_PICKAXE, GOLDEN_PICKAXE -> new double[]{1, -2.8};
            case STONE_PICKAXE -> new double[]{2, -2.8};
            case IRON_PICKAXE -> new double[]{3, -2.8};
            case DIAMOND_PICKAXE -> new double[]{4, -2.8};
            case NETHERITE_PICKAXE -> new double[]{5, -2.8};
            case IRON_SHOVEL -> new double[]{3.5, -3};
            case DIAMOND_SHOVEL -> new double[]{4.5, -3};
            default -> new double[]{0, 0};
        };
    }

    /** Replaces any effect of the type; its duration counts down with the server tick (-1: infinite). */
    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), new Active(effect, server.currentTick())); return true; }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return getPotionEffect(type) != null; }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) {
        Active a = effects.get(type);
        if (a == null || a.effect.isInfinite()) return a == null ? null : a.effect;
        long left = a.effect.getDuration() - (server.currentTick() - a.startTick);
        if (left > 0) return new PotionEffect(type, (int) left, a.effect.getAmplifier());
        effects.remove(type, a);
        return null;
    }
    /**
     * Neither adding nor removing an effect fires EntityPotionEffectEvent here, and adding always
     * returns true; CraftBukkit fires that cancellable event for plugin-made changes, and a
     * cancelled event blocks the change.
     */
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() {
        return effects.keySet().stream().map(this::getPotionEffect).filter(Objects::nonNull).toList();
    }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    @Override public boolean isGliding() { return gliding; }
    @Override public void setGliding(boolean gliding) { this.gliding = gliding; }
    @Override public boolean isSwimming() { return swimming; }
    @Override public void setSwimming(boolean swimming) { this.swimming = swimming; }
    @Override public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }
    @Override public boolean isRiptiding() { return riptiding; }
    public void setRiptiding(boolean riptiding) { this.riptiding = riptiding; }
    /** The block at the feet is a ladder, vine, scaffolding or climbable vines. */
    @Override public boolean isClimbing() {
        Material m = location.getBlock().getType();
        return m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING || m.name().matches(".*_VINES(_PLANT)?");
    }
    @Override public double getHealth() { return health; }
    /** 0 makes the entity dead, more brings it back. */
    @Override public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and " + getMaxHealth());
        health = h;
        dead = h <= 0;
    }
    @Override public double getMaxHealth() { return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }

    /** Fires the damage event (main thread); unless cancelled, takes its final damage from health. */
    boolean hurt(EntityDamageEvent event) {
        if (dead) return false;
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // Health drops by the full final damage with no invulnerability window after a hit and no
        // absorption, unlike vanilla, where a second hit inside the cooldown deals only what
        // exceeds the first.
        health = Math.max(0, health - event.getFinalDamage());
        dead = health <= 0;
        return true;
    }

    /** Vanilla knockback away from (dx, dz), reduced by knockback resistance. */
    void knockback(double strength, double dx, double dz) {
        strength *= 1 - getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue();
        if (strength <= 0 || (dx == 0 && dz == 0)) return;
        Vector v = getVelocity(), push = new Vector(dx, 0, dz).normalize().multiply(strength);
        setVelocity(new Vector(v.getX() / 2 - push.getX(), onGround ? Math.min(0.4, v.getY() / 2 + strength) : v.getY(), v.getZ() / 2 - push.getZ()));
    }
}
