// Stand-in for a connected player (org.bukkit.entity.Player) plus the harness that plays the client's part.
package standin;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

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
    private volatile Block bed;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        super(server, EntityType.PLAYER, uuid, server.world().getSpawnLocation(), 0.6, 1.8);
        this.name = name;
        this.address = address;
    }

    void prepareJoin(Location spawn) {
        location = spawn.clone();
        onGround = true;
        fallDistance = 0;
        setVelocity(new Vector());
        setVehicle(null);
        if (dead) { dead = false; health = getMaxHealth(); }
        kickReason = null;
        openInventory = null;
        sleeping = false;
        flying = flying && allowFlight;
    }

    void setOnlineState(boolean on) { online = on; playedBefore = true; }

    // ── harness: state and what the player received ──

    /** Chat messages sent to this player (a snapshot). */
    public List<String> messages() { return List.copyOf(messages); }
    public void clearMessages() { messages.clear(); }
    /** The reason of the last kick, or null. */
    public String getKickReason() { return kickReason; }
    public void grant(String permission) { granted.add(permission); }
    public void revoke(String permission) { granted.remove(permission); }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public void setHandRaised(boolean raised) { this.handRaised = raised; }
    public void setAttackCooldown(float cooldown) { this.attackCooldown = cooldown; }
    /** The container opened with openInventory, or null. */
    public Inventory openInventoryView() { return openInventory; }

    private <E extends Event> E fire(E e) { server.getPluginManager().callEvent(e); return e; }

    /** Disconnects like a client leaving: PlayerQuitEvent, then removal from the online players. */
    public void quit() { server.run(() -> disconnect("§e" + name + " left the game")); }

    private void disconnect(String quitMessage) {
        if (!online) return;
        if (openInventory != null) closeInventory();
        PlayerQuitEvent q = fire(new PlayerQuitEvent(this, quitMessage));
        server.removeOnline(this);
        online = false;
        setVehicle(null);
        if (q.getQuitMessage() != null) server.broadcastMessage(q.getQuitMessage());
    }

    // ── harness: client movement ──

    /** Sends a move packet (keeping yaw/pitch); runs on the main thread at the next tick, so one move per tick. */
    public boolean move(double x, double y, double z, boolean onGround) {
        return server.call(() -> moveNow(x, y, z, location.getYaw(), location.getPitch(), onGround));
    }

    public boolean move(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        return server.call(() -> moveNow(x, y, z, yaw, pitch, onGround));
    }

    /**
     * Like the server handling a move: the ground flag is taken first, PlayerMoveEvent fires while getLocation() is
     * still the old spot, a cancelled move keeps the old spot, a changed getTo() becomes a PLUGIN teleport; then the
     * fall distance is updated and a landing deals vanilla fall damage (EntityDamageEvent FALL). Returns whether the
     * player ended up at the requested spot.
     */
    private boolean moveNow(double x, double y, double z, float yaw, float pitch, boolean ground) {
        if (!online) throw new IllegalStateException(name + " is not online");
        Location from = location.clone(), to = new Location(location.getWorld(), x, y, z, yaw, pitch);
        boolean wasGround = onGround;
        onGround = ground;
        PlayerMoveEvent ev = fire(new PlayerMoveEvent(this, from, to.clone()));
        if (ev.isCancelled() || ev.getTo() == null) { onGround = wasGround; return false; }
        if (!ev.getTo().equals(to)) { teleport(ev.getTo(), PlayerTeleportEvent.TeleportCause.PLUGIN); return false; }
        location = to;
        updateFall(y - from.getY(), ground);
        return true;
    }

    private void updateFall(double dy, boolean ground) {
        Material feet = location.getBlock().getType();
        if (isInWater() || feet == Material.COBWEB || feet == Material.POWDER_SNOW || isClimbing() || flying || gliding
                || isInsideVehicle() || hasPotionEffect(PotionEffectType.SLOW_FALLING) || hasPotionEffect(PotionEffectType.LEVITATION)) {
            fallDistance = 0;
        } else if (ground) {
            float fell = fallDistance;
            fallDistance = 0;
            if (fell > 0) land(fell, location.clone().subtract(0, 0.2, 0).getBlock().getType());
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
    }

    private void land(float fell, Material on) {
        double mult = switch (on) {
            case SLIME_BLOCK -> sneaking ? 1 : 0;
            case HAY_BLOCK, HONEY_BLOCK -> 0.2;
            default -> on.name().endsWith("_BED") ? 0.5 : 1;
        };
        if (allowFlight || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) return;
        if (Boolean.FALSE.equals(getWorld().getGameRuleValue(GameRule.FALL_DAMAGE))) return;
        double safe = getAttribute(Attribute.GENERIC_SAFE_FALL_DISTANCE).getValue();
        int damage = (int) Math.ceil((fell - safe) * mult * getAttribute(Attribute.GENERIC_FALL_DAMAGE_MULTIPLIER).getValue());
        if (damage <= 0) return;
        EntityDamageEvent ev = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FALL, damage);
        ItemStack boots = inventory.getBoots();
        int ff = boots == null ? 0 : boots.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
        if (ff > 0) ev.setDamage(EntityDamageEvent.DamageModifier.MAGIC, -damage * Math.min(20, 3 * ff) / 25.0);
        hurt(ev);
    }

    /** Moves the player by a plugin: PlayerTeleportEvent (PLUGIN); runs on the main thread. */
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return server.call(() -> {
            PlayerTeleportEvent ev = fire(new PlayerTeleportEvent(this, location.clone(), to.clone(), cause));
            if (ev.isCancelled() || ev.getTo() == null) return false;
            setVehicle(null);
            location = ev.getTo().clone();
            fallDistance = 0;
            return true;
        });
    }

    // ── harness: client actions (each runs on the main thread and returns the event fired) ──

    /**
     * A melee hit as vanilla computes it: attack damage attribute (held weapon included) scaled by the attack
     * cooldown, x1.5 for a critical (falling, not on ground/climbing/in water/blind/riding/sprinting), plus Sharpness.
     * Unless cancelled the target takes the damage and knockback; a player target then gets PlayerVelocityEvent.
     */
    public EntityDamageByEntityEvent attack(Entity target) {
        return server.call(() -> {
            float cd = attackCooldown;
            double dmg = getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue() * (0.2 + cd * cd * 0.8);
            int sharp = inventory.getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS);
            boolean crit = cd > 0.9f && fallDistance > 0 && !onGround && !isClimbing() && !isInWater()
                    && !hasPotionEffect(PotionEffectType.BLINDNESS) && !isInsideVehicle() && !sprinting && target instanceof LivingEntity;
            if (crit) dmg *= 1.5;
            if (sharp > 0) dmg += (0.5 * sharp + 0.5) * cd;
            EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, dmg);
            if (target instanceof StandInEntity victim) {
                if (!victim.hurt(ev)) return ev;
                Location me = location, it = victim.getLocation();
                victim.knockback(0.4, me.getX() - it.getX(), me.getZ() - it.getZ());
                double extra = inventory.getItemInMainHand().getEnchantmentLevel(Enchantment.KNOCKBACK) + (sprinting && cd > 0.9f ? 1 : 0);
                if (extra > 0) {
                    double yaw = Math.toRadians(me.getYaw());
                    victim.knockback(extra * 0.5, Math.sin(yaw), -Math.cos(yaw));
                    sprinting = false;
                }
                if (victim instanceof StandInPlayer p) p.sendVelocity();
            } else {
                fire(ev);
            }
            return ev;
        });
    }

    /** The server sending the player its velocity: PlayerVelocityEvent; the (possibly changed) velocity is kept unless cancelled. */
    public PlayerVelocityEvent sendVelocity() {
        return server.call(() -> {
            Vector before = getVelocity();
            PlayerVelocityEvent ev = fire(new PlayerVelocityEvent(this, before.clone()));
            if (!ev.isCancelled()) setVelocity(ev.getVelocity());
            return ev;
        });
    }

    /** Places a block of type against a face of another block; reverted if the event is cancelled. */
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

    /** Places a block at x,y,z against its first non-air neighbour (the block below if there is none). */
    public BlockPlaceEvent placeBlock(int x, int y, int z, Material type) {
        Block at = getWorld().getBlockAt(x, y, z);
        for (BlockFace f : new BlockFace[]{BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP})
            if (!at.getRelative(f).getType().isAir()) return placeBlock(at.getRelative(f), f.getOppositeFace(), type);
        return placeBlock(at.getRelative(BlockFace.DOWN), BlockFace.UP, type);
    }

    /** Starts mining: BlockDamageEvent (insta-break in creative or for hardness 0, which then breaks the block). */
    public BlockDamageEvent startBreaking(Block block) {
        return server.call(() -> {
            boolean insta = gameMode == GameMode.CREATIVE || block.getType().getHardness() == 0;
            BlockDamageEvent ev = fire(new BlockDamageEvent(this, block, inventory.getItemInMainHand(), insta));
            if (!ev.isCancelled() && ev.getInstaBreak()) breakBlock(block);
            return ev;
        });
    }

    /** Finishes mining: BlockBreakEvent; unless cancelled the block becomes AIR. */
    public BlockBreakEvent breakBlock(Block block) {
        return server.call(() -> {
            BlockBreakEvent ev = fire(new BlockBreakEvent(block, this));
            if (!ev.isCancelled()) block.setType(Material.AIR);
            return ev;
        });
    }

    /** A click: PlayerInteractEvent with the held item (block may be null for *_AIR actions). */
    public PlayerInteractEvent interact(Action action, Block block) {
        return server.call(() -> fire(new PlayerInteractEvent(this, action, inventory.getItemInMainHand(), block, block == null ? null : BlockFace.UP)));
    }

    /** A right click on an entity: PlayerInteractAtEntityEvent, then PlayerInteractEntityEvent unless cancelled. */
    public PlayerInteractAtEntityEvent interactAt(Entity target) {
        return server.call(() -> {
            PlayerInteractAtEntityEvent ev = fire(new PlayerInteractAtEntityEvent(this, target, new Vector(0, target.getHeight() / 2, 0)));
            if (!ev.isCancelled()) fire(new PlayerInteractEntityEvent(this, target));
            return ev;
        });
    }

    /** Opens a container of the type (closing an open one first); false if InventoryOpenEvent was cancelled. */
    public boolean openInventory(InventoryType type) {
        return server.call(() -> {
            if (openInventory != null) closeInventory();
            Inventory inv = () -> type;
            if (fire(new InventoryOpenEvent(this, inv)).isCancelled()) return false;
            openInventory = inv;
            return true;
        });
    }

    /** A click in the open container (or the player's own inventory when none is open). */
    public InventoryClickEvent clickInventory(int slot) {
        return server.call(() -> fire(new InventoryClickEvent(this, openInventory != null ? openInventory : inventory, slot)));
    }

    /** Closes the open container: InventoryCloseEvent. */
    public void closeInventory() {
        server.run(() -> {
            Inventory inv = openInventory;
            if (inv == null) return;
            openInventory = null;
            fire(new InventoryCloseEvent(this, inv));
        });
    }

    /** Lies down in a bed: PlayerBedEnterEvent (result OK); sleeping unless cancelled. */
    public boolean sleep(Block bedBlock) {
        return server.call(() -> {
            if (fire(new PlayerBedEnterEvent(this, bedBlock, PlayerBedEnterEvent.BedEnterResult.OK)).isCancelled()) return false;
            bed = bedBlock;
            sleeping = true;
            return true;
        });
    }

    /** Gets out of bed: PlayerBedLeaveEvent. */
    public void wakeUp() {
        server.run(() -> {
            if (!sleeping) return;
            sleeping = false;
            fire(new PlayerBedLeaveEvent(this, bed));
        });
    }

    // ── org.bukkit.entity.Player ──

    @Override public String getName() { return name; }
    @Override public InetSocketAddress getAddress() { return online ? address : null; }
    InetSocketAddress address() { return address; }

    /** Kicks like Spigot: only from the main thread; PlayerQuitEvent, then removal. */
    @Override public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        if (!online) return;
        kickReason = message;
        server.getLogger().info(name + " lost connection: " + message);
        disconnect("§e" + name + " left the game");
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
    @Override protected ItemStack mainHand() { return inventory.getItemInMainHand(); }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) {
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
    @Override public Player getPlayer() { return online ? this : null; }

    @Override public void sendMessage(String message) { messages.add(message); }
    @Override public StandInServer getServer() { return server; }
    /** Granted (with plugin.yml children), else the plugin.yml default (op / true / false / not op); undeclared: op. */
    @Override public boolean hasPermission(String perm) { return server.hasPermission(op, granted, perm); }

    @Override protected boolean hasAttribute(Attribute a) { return true; }
    private double scale() { return getAttribute(Attribute.GENERIC_SCALE).getValue(); }
    @Override public double getEyeHeight() {
        return scale() * (sleeping ? 0.2 : gliding || swimming ? 0.4 : sneaking ? 1.27 : 1.62);
    }
    @Override public double getWidth() { return scale() * (sleeping ? 0.2 : 0.6); }
    @Override public double getHeight() { return scale() * (sleeping ? 0.2 : gliding || swimming ? 0.6 : sneaking ? 1.5 : 1.8); }
    @Override public String toString() { return "StandInPlayer{" + name + "}"; }

    /** The player's own inventory: hands (never null, AIR when empty) and armour (null when empty). */
    private static final class Inv implements PlayerInventory {
        private volatile ItemStack main = new ItemStack(Material.AIR), off = new ItemStack(Material.AIR), helmet, chest, legs, boots;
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
