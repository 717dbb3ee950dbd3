// Stand-in for a connected player (org.bukkit.entity.Player) plus the harness that plays the client's part.
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.*;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.entity.*;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.bukkit.event.block.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;

public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Inv inventory = new Inv();
    private volatile boolean online, playedBefore, op, allowFlight, flying, sneaking, sprinting, blocking, handRaised;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int foodLevel = 20;
    private volatile float attackCooldown = 1f;
    private volatile String kickReason;
    private volatile Inventory openInventory;
    /** Y where a wind charge last launched the player (vanilla: that landing only counts the fall below it), or NaN. */
    private volatile double windImpulseY = Double.NaN;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        super(server, EntityType.PLAYER, uuid, server.world().spawn(), 0.6, 1.8);
        this.name = name;
        this.address = address;
    }

    InetSocketAddress address() { return address; }

    void prepareJoin(Location spawn) {
        location = spawn;
        onGround = true;
        fallDistance = 0;
        setVelocity(new Vector());
        setVehicle(null);
        if (dead) { dead = false; health = getMaxHealth(); }
        kickReason = null;
        sleeping = false;
        online = playedBefore = true;
    }

    /** Chat messages sent to this player (a snapshot). */
    public List<String> messages() { return List.copyOf(messages); }
    public void clearMessages() { messages.clear(); }
    public String getKickReason() { return kickReason; }
    public void grant(String permission) { granted.add(permission); }
    public void revoke(String permission) { granted.remove(permission); }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public void setHandRaised(boolean raised) { handRaised = raised; }
    public void setAttackCooldown(float cooldown) { attackCooldown = cooldown; }

    private <E extends Event> E fire(E e) { server.getPluginManager().callEvent(e); return e; }

    /** Leaves: PlayerQuitEvent (still online during it), then removal. */
    public void quit() { server.run(this::disconnect); }

    private void disconnect() {
        if (!online) return;
        if (openInventory != null) closeInventory();
        fire(new PlayerQuitEvent(this));
        server.removeOnline(this);
        online = false;
        setVehicle(null);
    }

    /** A move packet (yaw/pitch kept), handled on the main thread at the next tick: one move per tick. */
    public boolean move(double x, double y, double z, boolean onGround) {
        return server.call(() -> moveNow(x, y, z, location.getYaw(), location.getPitch(), onGround));
    }

    public boolean move(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        return server.call(() -> moveNow(x, y, z, yaw, pitch, onGround));
    }

    /** Ground flag first; PlayerMoveEvent while getLocation() is the old spot; a changed getTo() becomes a teleport (a teleport during the event wins); then the fall. */
    private boolean moveNow(double x, double y, double z, float yaw, float pitch, boolean ground) {
        if (!online) throw new IllegalStateException(name + " is not online");
        Location at = location, from = location.clone(), to = new Location(location.getWorld(), x, y, z, yaw, pitch);
        boolean wasGround = onGround;
        onGround = ground;
        PlayerMoveEvent ev = fire(new PlayerMoveEvent(this, from, to.clone()));
        if (ev.isCancelled() || ev.getTo() == null) { onGround = wasGround; return false; }
        if (location != at) return false; // a plugin teleported the player during the event: the teleport wins
        if (!ev.getTo().equals(to)) { teleport(ev.getTo()); return false; }
        location = to;
        Material feet = location.getBlock().getType();
        if (isInWater() || feet == Material.COBWEB || feet == Material.POWDER_SNOW || isClimbing() || flying || gliding
                || isInsideVehicle() || hasPotionEffect(PotionEffectType.SLOW_FALLING) || hasPotionEffect(PotionEffectType.LEVITATION)) {
            fallDistance = 0;
        } else if (ground) {
            float fell = fallDistance;
            fallDistance = 0;
            if (!Double.isNaN(windImpulseY)) { fell = (float) Math.min(fell, Math.max(0, windImpulseY - y)); windImpulseY = Double.NaN; }
            if (fell > 0) land(fell, to.clone().subtract(0, 0.2, 0).getBlock().getType());
        } else if (y < from.getY()) {
            fallDistance += (float) (from.getY() - y);
        }
        return true;
    }

    private void land(float fell, Material on) {
        if (allowFlight || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) return;
        if (Boolean.FALSE.equals(getWorld().getGameRuleValue(GameRule.FALL_DAMAGE))) return;
        double mult = on == Material.SLIME_BLOCK ? (sneaking ? 1 : 0) : on == Material.HAY_BLOCK || on == Material.HONEY_BLOCK ? 0.2
                : on.name().endsWith("_BED") ? 0.5 : 1;
        double safe = getAttribute(Attribute.GENERIC_SAFE_FALL_DISTANCE).getValue();
        int damage = (int) Math.ceil((fell - safe) * mult * getAttribute(Attribute.GENERIC_FALL_DAMAGE_MULTIPLIER).getValue());
        if (damage <= 0) return;
        EntityDamageEvent ev = new EntityDamageEvent(this, DamageCause.FALL, damage);
        // Only Feather Falling on the boots lowers the hit here; vanilla also lets Protection on
        // any armour piece and the Resistance effect reduce fall damage.
        int ff = inventory.boots == null ? 0 : inventory.boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        if (ff > 0) ev.setDamage(EntityDamageEvent.DamageModifier.MAGIC, -damage * Math.min(20, 3 * ff) / 25.0);
        hurt(ev);
    }

    /** PlayerTeleportEvent (PLUGIN) on the main thread; leaves any vehicle, resets the fall. */
    @Override public boolean teleport(Location to) {
        return server.call(() -> {
            PlayerTeleportEvent ev = fire(new PlayerTeleportEvent(this, location.clone(), to.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN));
            if (ev.isCancelled() || ev.getTo() == null) return false;
            setVehicle(null);
            location = ev.getTo().clone();
            fallDistance = 0;
            return true;
        });
    }

    /** A vanilla melee hit (weapon, cooldown, crit, Sharpness); unless cancelled: damage, knockback, a player target's sendVelocity(). */
    public EntityDamageByEntityEvent attack(Entity target) {
        return server.call(() -> {
            float cd = attackCooldown;
            ItemStack hand = inventory.main;
            // The cooldown is read but never reset after the swing, unlike vanilla, which restarts
            // the attack-strength timer on each attack, so repeated calls all hit at the same
            // strength unless setAttackCooldown is called in between.
            double dmg = getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue() * (0.2 + cd * cd * 0.8);
            if (cd > 0.9f && fallDistance > 0 && !onGround && !isClimbing() && !isInWater() && !hasPotionEffect(PotionEffectType.BLINDNESS)
                    && !isInsideVehicle() && !sprinting && target instanceof LivingEntity) dmg *= 1.5;
            int sharp = hand.getEnchantmentLevel(Enchantment.SHARPNESS);
            if (sharp > 0) dmg += (0.5 * sharp + 0.5) * cd;
            // The event carries only base damage. There is no Smite or Bane of Arthropods bonus,
            // no sweep to nearby mobs, and no armour or Resistance reduction on the victim, all of
            // which vanilla applies.
            EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(this, target, DamageCause.ENTITY_ATTACK, dmg);
            if (!(target instanceof StandInEntity victim)) return fire(ev);
            if (!victim.hurt(ev)) return ev;
            Location it = victim.getLocation();
            victim.knockback(0.4, location.getX() - it.getX(), location.getZ() - it.getZ());
            double extra = hand.getEnchantmentLevel(Enchantment.KNOCKBACK) + (sprinting && cd > 0.9f ? 1 : 0);
            if (extra > 0) {
                double yaw = Math.toRadians(location.getYaw());
                victim.knockback(extra * 0.5, Math.sin(yaw), -Math.cos(yaw));
                sprinting = false;
            }
            if (victim instanceof StandInPlayer p) p.sendVelocity();
            return ev;
        });
    }

    void windImpulse() { windImpulseY = location.getY(); }

    /** PlayerVelocityEvent for the current velocity; the event's velocity is kept unless cancelled. */
    public PlayerVelocityEvent sendVelocity() {
        return server.call(() -> {
            PlayerVelocityEvent ev = fire(new PlayerVelocityEvent(this, getVelocity()));
            if (!ev.isCancelled()) setVelocity(ev.getVelocity());
            return ev;
        });
    }

    /** Sets the block, fires BlockPlaceEvent; cancelling reverts it. */
    public BlockPlaceEvent placeBlock(Block against, BlockFace face, Material type) {
        return server.call(() -> {
            Block placed = against.getRelative(face);
            Material old = placed.getType();
            placed.setType(type);
            BlockPlaceEvent ev = fire(new BlockPlaceEvent(placed, against, new ItemStack(type), this));
            if (ev.isCancelled()) placed.setType(old);
            return ev;
        });
    }

    /** Places against the first non-air neighbour (down first; the block below if all are air). */
    public BlockPlaceEvent placeBlock(int x, int y, int z, Material type) {
        Block at = getWorld().getBlockAt(x, y, z);
        for (BlockFace f : new BlockFace[]{BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP})
            if (!at.getRelative(f).getType().isAir()) return placeBlock(at.getRelative(f), f.getOppositeFace(), type);
        return placeBlock(at.getRelative(BlockFace.DOWN), BlockFace.UP, type);
    }

    /** BlockDamageEvent; an insta-break (creative, hardness 0) then breaks the block. */
    public BlockDamageEvent startBreaking(Block block) {
        return server.call(() -> {
            boolean insta = gameMode == GameMode.CREATIVE || block.getType().getHardness() == 0;
            BlockDamageEvent ev = fire(new BlockDamageEvent(this, block, inventory.main, insta));
            // Uses its own insta flag, so a listener's setInstaBreak() is ignored, whereas
            // CraftBukkit breaks the block or not according to the event's value.
            if (!ev.isCancelled() && insta) breakBlock(block);
            return ev;
        });
    }

    /** BlockBreakEvent; unless cancelled the block becomes AIR. */
    public BlockBreakEvent breakBlock(Block block) {
        return server.call(() -> {
            BlockBreakEvent ev = fire(new BlockBreakEvent(block, this));
            // No drops or experience are produced, so the event's drop-items and experience
            // settings have no effect, unlike the server.
            if (!ev.isCancelled()) block.setType(Material.AIR);
            return ev;
        });
    }

    /** InventoryOpenEvent for a container of the type (an open one is closed first); false if cancelled. */
    public boolean openInventory(InventoryType type) {
        return server.call(() -> {
            if (openInventory != null) closeInventory();
            Inventory inv = () -> type;
            if (fire(new InventoryOpenEvent(this, inv)).isCancelled()) return false;
            openInventory = inv;
            return true;
        });
    }

    public void closeInventory() {
        server.run(() -> {
            Inventory inv = openInventory;
            if (inv == null) return;
            openInventory = null;
            fire(new InventoryCloseEvent(this, inv));
        });
    }

    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }

    /** Main thread only, like Spigot; PlayerQuitEvent, then removal. */
    @Override public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        // No PlayerKickEvent is fired, so a listener cannot cancel the kick or change its reason
        // as it can in Spigot.
        if (!online) return;
        kickReason = message;
        server.getLogger().info(name + " lost connection: " + message);
        disconnect();
    }

    @Override public boolean isSneaking() { return sneaking; }
    @Override public void setSneaking(boolean sneak) { sneaking = sneak; }
    @Override public boolean isSprinting() { return sprinting; }
    @Override public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    @Override protected boolean sprintingNow() { return sprinting; }
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean flight) { allowFlight = flight; if (!flight) flying = false; }
    @Override public boolean isFlying() { return flying; }
    @Override public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }
    @Override public boolean isOnGround() { return onGround; }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override protected ItemStack mainHand() { return inventory.main; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) {
        // Accepts null and fires no PlayerGameModeChangeEvent, whereas CraftBukkit rejects null
        // and fires that cancellable event before switching.
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }
    @Override public boolean isBlocking() { return blocking; }
    @Override public boolean isHandRaised() { return handRaised || blocking; }
    @Override public float getAttackCooldown() { return attackCooldown; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = value; }

    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }
    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public boolean hasPermission(String perm) { return server.hasPermission(op, granted, perm); }

    @Override protected boolean hasAttribute(Attribute a) { return true; }
    private double scale() { return getAttribute(Attribute.GENERIC_SCALE).getValue(); }
    @Override public double getEyeHeight() { return scale() * (sleeping ? 0.2 : gliding || swimming ? 0.4 : sneaking ? 1.27 : 1.62); }
    @Override public double getWidth() { return scale() * (sleeping ? 0.2 : 0.6); }
    @Override public double getHeight() { return scale() * (sleeping ? 0.2 : gliding || swimming ? 0.6 : sneaking ? 1.5 : 1.8); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }

    /** Hands are never null (AIR when empty), armour is null when empty. */
    private static final class Inv implements PlayerInventory {
        volatile ItemStack main = new ItemStack(Material.AIR), off = main, helmet, chest, legs, boots;
        private static ItemStack orAir(ItemStack i) { return i == null ? new ItemStack(Material.AIR) : i; }
        public InventoryType getType() { return InventoryType.PLAYER; }
        public ItemStack getItemInMainHand() { return main; }
        public void setItemInMainHand(ItemStack i) { main = orAir(i); }
        public ItemStack getItemInOffHand() { return off; }
        public void setItemInOffHand(ItemStack i) { off = orAir(i); }
        public ItemStack getHelmet() { return helmet; }
        public void setHelmet(ItemStack i) { helmet = i; }
        public ItemStack getChestplate() { return chest; }
        public void setChestplate(ItemStack i) { chest = i; }
        public ItemStack getLeggings() { return legs; }
        public void setLeggings(ItemStack i) { legs = i; }
        public ItemStack getBoots() { return boots; }
        public void setBoots(ItemStack i) { boots = i; }
    }
}
