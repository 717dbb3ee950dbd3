/*
 * Detects elytra flight that moves faster than a simple gravity-and-drag model allows. It runs a
 * per-player check every server tick from a repeating scheduler task rather than from move events.
 * Each tick, checkPlayer records how far the player fell before gliding, judges each takeoff with
 * checkPacketElytra and seeds a simulated velocity. While the glide lasts, tickSimulation advances
 * that model and sums real and simulated movement, and runChecks then compares them. All
 * per-player state sits in one ElytraSim record in a concurrent map, which the firework handler
 * also writes. Every failed check goes through flag, which bans at three violations.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * ElytraFlight Check — Elytra hile tespiti
 *
 * Kontroller (öncelik sırasıyla):
 *  1. [PacketElytra] Elytra düşmeden açılıyor (paketle)
 *  2. [Simulation]  Yer çekimi simülasyonu + 10 tick pencere
 *  3. [Hover]       Yatay hareket var ama irtifa değişmiyor
 *  4. [SuperSpeed]  Düz uçuşta 0.8 blok/tick'ten hızlı
 *  5. [AvgSpeed]    30 tick ortalama hız > 0.85
 *
 * Muaf:
 *  - Firework sonrası 3 saniye
 *  - High Elevation: Y>150 → 100 tick tolerans, Y>100 → 60 tick
 *  - Cobweb
 *  - 3 VL → ban
 */
public class ElytraFlightListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * Mutable per-player record that every step reads and writes. Fields are reset in groups:
     * startSimulation resets the glide counters at each takeoff, checkPlayer clears the speed and
     * hover counters on every non-gliding tick, and checkPacketElytra clears the pre-glide fall
     * fields after judging a takeoff.
     */
    private static class ElytraSim {
        /**
         * Violation count shared by all checks. It is cleared only when the whole record is
         * dropped, which happens on exemption, on a ban or through removePlayer.
         */
        int     vl                    = 0;
        boolean wasGliding            = false;
        int     glideTicks            = 0;
        long    lastFireworkMs        = 0;

        // Simülasyon konum + hız durumu (sadece yer çekimi simülasyonu için)
        double simX, simY, simZ;
        /**
         * Simulated velocity in blocks per tick. It is seeded from the look direction at takeoff
         * and advanced once per gliding tick.
         */
        double simVelX, simVelY, simVelZ;
        boolean simActive             = false;
        int     simTicks              = 0;

        // Simülasyon vs gerçek pencere biriktiricileri
        double simWindowDescent       = 0;
        double simWindowHoriz         = 0;
        double realWindowDescent      = 0;
        double realWindowHoriz        = 0;

        // Konum takibi (realDy/realHoriz hesabı için)
        double prevY                  = Double.MIN_VALUE;
        double prevX                  = Double.MIN_VALUE;
        double prevZ                  = Double.MIN_VALUE;

        // Pencere aşımı sayaçları
        int     noDescentTicks        = 0;
        int     superSpeedTicks       = 0;

        // Hız ortalama takibi (AvgSpeed kontrolü)
        double  totalHorizSpeed       = 0;
        double  maxHorizSpeed         = 0;
        int     speedTicks            = 0;

        // Firework sonrası takip
        int     postFireworkTicks     = 0;
        double  fireworkAltGain       = 0;
        boolean wasFirework           = false;

        // Yüksek irtifa tolerans sayacı
        int     highElevationTicks    = 0;
        double  glideStartY           = Double.MIN_VALUE;

        // PacketElytra — elytra düşmeden açılmış
        double  fallBeforeGlide       = 0.0;
        /**
         * Double.MIN_VALUE marks "no anchor yet"; trackFallBeforeGlide tests for it by exact
         * equality.
         */
        double  prevYBeforeGlide      = Double.MIN_VALUE;
        boolean wasOnGroundBeforeGlide = true;
        int     airTicksBeforeGlide   = 0;
        /**
         * Counts unexplained takeoffs separately from vl. Every third one turns into a single
         * flag.
         */
        int     packetElytraVL        = 0;

        // Yere inince sıfırlanır
        boolean glideEverStarted      = false;
    }

    /**
     * A concurrent map; tickAll visits players one after another on the main thread, and
     * onFirework also creates entries.
     */
    private final Map<UUID, ElytraSim> state = new ConcurrentHashMap<>();
    private BukkitTask tickTask;

    // ── Minecraft elytra sabitleri ─────────────────────────────────────────
    private static final double GRAVITY         = 0.04;
    /**
     * Fractions of velocity kept per tick: 99.5% horizontally, and 98% vertically after gravity is
     * subtracted.
     */
    private static final double DRAG            = 0.995;
    private static final double VERTICAL_DRAG   = 0.98;
    /**
     * Clamp for simulated downward speed, in blocks per tick.
     */
    private static final double MAX_FALL_SPEED  = 3.0;

    /**
     * One threshold for every check, so any mix of three flags, such as Sim, Hover and AvgSpeed,
     * ends in a ban.
     */
    private static final int BAN_VL = 3;

    /**
     * The constructor starts the once-per-tick task itself, with a one-tick delay; each instance
     * runs its own task.
     */
    public ElytraFlightListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();

        // Her sunucu tick'inde çalışır
        this.tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, 1L, 1L);
    }

    // ── Ana tick döngüsü ──────────────────────────────────────────────────

    private void tickAll() {
        // Each online player is checked once per tick. The per-player work reads and writes only
        // that player's map entry.
        Bukkit.getOnlinePlayers().forEach(this::checkPlayer);
    }

    @SuppressWarnings("deprecation")
    private void checkPlayer(Player player) {
        if (!plugin.getConfig().getBoolean("checks.elytraflight", true)) return;
        // Under heavy lag no check runs, but prevX/Y/Z follow the player, so the first delta after
        // the lag spans one tick.
        if (TPSUtil.isSeverelyLagging()) {
            ElytraSim s = state.get(player.getUniqueId());
            Location at = player.getLocation();
            if (s != null) { s.prevY = at.getY(); s.prevX = at.getX(); s.prevZ = at.getZ(); }
            return;
        }

        UUID uuid = player.getUniqueId();
        // Exemption drops the whole record, vl included. Switching to creative and back therefore
        // clears all accumulated violations.
        if (isExempt(player)) { state.remove(uuid); return; }

        ElytraSim s      = state.computeIfAbsent(uuid, k -> new ElytraSim());
        boolean gliding  = player.isGliding();
        Location loc     = player.getLocation();

        // ── PacketElytra: glide olmadan önceki fall hafızasını güncelle ───
        if (!gliding) {
            // Fall memory is updated only while not gliding, so it describes the descent leading
            // into the next takeoff.
            trackFallBeforeGlide(player, s);
            // Yere inince VL azalt
            if (player.isOnGround()) {
                s.glideEverStarted = false;
                // Each grounded tick removes one packet violation. Three ticks on the ground clear
                // a count of 3.
                s.packetElytraVL = Math.max(0, s.packetElytraVL - 1);
            }
        }

        // ── KONTROL 0: PacketElytra — elytra düşmeden açıldı mı? ─────────
        if (gliding && !s.wasGliding) {
            // wasGliding is rewritten at the end of every call, so this rising edge fires once per
            // takeoff. The packet check must run before startSimulation, and startSimulation sets
            // simActive so that the glide block below runs on this same tick.
            checkPacketElytra(s, loc, player, uuid);
            startSimulation(s, loc);
        }

        // ── Glide devam ediyor ────────────────────────────────────────────
        if (gliding && s.simActive) {
            // glideTicks counts ticks since takeoff; runChecks holds back the simulation check
            // until 10 and the hover and speed checks until 20.
            s.glideTicks++;
            tickSimulation(s, loc, player);
            runChecks(s, loc, player, uuid);

        } else if (!gliding) {
            // Glide yok — hover/speed sıfırla, ama airTicks güncelle
            if (!player.isOnGround()) {
                // Counts consecutive airborne ticks spent not gliding; checkPacketElytra uses it
                // for its inAir condition.
                s.airTicksBeforeGlide++;
            } else {
                s.airTicksBeforeGlide = 0;
            }
            // Leaving a glide keeps vl and the simulation window sums. startSimulation zeroes
            // those sums at the next takeoff.
            s.simActive            = false;
            s.glideTicks           = 0;
            s.noDescentTicks       = 0;
            s.superSpeedTicks      = 0;
            s.speedTicks           = 0;
            s.totalHorizSpeed      = 0;
            s.maxHorizSpeed        = 0;
            s.postFireworkTicks    = 0;
            s.fireworkAltGain      = 0;
        }

        // This must be the last step, so that the next tick's rising-edge test compares against
        // this tick.
        s.wasGliding = gliding;
    }

    // ── Fall hafızası güncelle (glide başlamadan önce) ────────────────────

    private void trackFallBeforeGlide(Player player, ElytraSim s) {
        double y = player.getLocation().getY();

        // Any grounded tick re-anchors at the current height; fall distance is never cleared here,
        // only by checkPacketElytra.
        if (player.isOnGround()) {
            // Yere değdi → hafızayı yenile
            s.wasOnGroundBeforeGlide = true;
            s.prevYBeforeGlide       = y;
            return;
        }

        // On the first airborne tick the anchor moves to the takeoff height, so a jump's rise is
        // not counted as a fall.
        if (s.wasOnGroundBeforeGlide) {
            // Yerden yeni ayrıldı → snap noktasını kaydet
            s.prevYBeforeGlide       = y;
            s.wasOnGroundBeforeGlide = false;
        }

        // Havadayken ne kadar yükseklik aşağı indi?
        if (s.prevYBeforeGlide != Double.MIN_VALUE && y < s.prevYBeforeGlide - 0.1) {
            // Only a drop of more than 0.1 in a single tick is added. From y=70, a tick at 69.5
            // adds 0.5, while a tick at 69.95 adds nothing. Because the anchor moves every tick,
            // such small steps never add up.
            s.fallBeforeGlide += s.prevYBeforeGlide - y;
        }
        s.prevYBeforeGlide = y;
    }

    // ── KONTROL 0: PacketElytra ───────────────────────────────────────────

    private void checkPacketElytra(ElytraSim s, Location loc, Player player, UUID uuid) {
        // Şartlar (herhangi biri true ise elytra açmak meşru):
        boolean falledEnough     = s.fallBeforeGlide >= 3.0;      // 3+ blok düşmüş
        // Any one of these five conditions makes the takeoff legitimate. For example, a player at
        // y=64 who has been airborne for 3 ticks after a jump passes through inAir alone.
        boolean highElevation    = loc.getY() > 120.0;             // yüksek irtifa
        // lastFireworkMs starts at 0, which makes this false until a rocket is recorded.
        boolean recentFirework   = (System.currentTimeMillis() - s.lastFireworkMs) < 1000L; // 1sn içinde roket
        boolean falling          = player.getFallDistance() > 0.5; // önceden düşüyor
        boolean inAir            = !player.isOnGround() && s.airTicksBeforeGlide > 2; // bir süredir havada

        boolean legitimate = falledEnough || highElevation || recentFirework || falling || inAir;

        if (!legitimate) {
            s.packetElytraVL++;
            debugLog(player, "ElytraPacket — launched without falling! fallBefore=" + fmt(s.fallBeforeGlide) + "b y=" + fmt(loc.getY()) + " fallDist=" + fmt(player.getFallDistance()) + " vl=" + s.packetElytraVL + "/3");
            // Packet violations alone produce one flag per three unexplained takeoffs, so without
            // landings they need nine takeoffs to reach a ban.
            if (s.packetElytraVL >= 3) {
                flag(player, uuid, "ElytraPacket launched without fall (fall=" + fmt(s.fallBeforeGlide) + "b)");
                s.packetElytraVL = 0;
            }
        } else {
            // Meşru açılış → VL decay
            s.packetElytraVL = Math.max(0, s.packetElytraVL - 1);
        }

        // Sayacı sıfırla
        s.fallBeforeGlide        = 0;
        // Cleared so that the next takeoff judges only falls that happen after this one.
        s.prevYBeforeGlide       = Double.MIN_VALUE;
        s.wasOnGroundBeforeGlide = true;
    }

    // ── Simülasyon başlat ─────────────────────────────────────────────────

    private void startSimulation(ElytraSim s, Location loc) {
        // The simulation and the real-position tracker both start at the takeoff point, so the
        // first tick's delta is measured from there.
        s.simX    = loc.getX(); s.simY    = loc.getY(); s.simZ    = loc.getZ();
        s.prevY   = loc.getY(); s.prevX   = loc.getX(); s.prevZ   = loc.getZ();

        double pitch = Math.toRadians(loc.getPitch());
        double yaw   = Math.toRadians(loc.getYaw());

        // Elytra başlangıç hızı: ~0.45 blok/tick
        double launchSpeed = 0.45;
        // This turns yaw and pitch into a 0.45 blocks-per-tick launch; pitch is positive when
        // looking down. At yaw 0 and pitch 30°: velX=0, velZ=cos30°·0.45≈0.39, and
        // velY=−sin30°·0.45·0.6=−0.135.
        s.simVelX = -Math.sin(yaw) * Math.cos(pitch) * launchSpeed;
        s.simVelZ =  Math.cos(yaw) * Math.cos(pitch) * launchSpeed;
        s.simVelY = -Math.sin(pitch) * launchSpeed * 0.6;

        s.simActive          = true;
        s.simTicks           = 0;
        s.glideTicks         = 0;
        s.simWindowDescent   = 0;
        s.simWindowHoriz     = 0;
        s.realWindowDescent  = 0;
        s.realWindowHoriz    = 0;
        s.noDescentTicks     = 0;
        s.superSpeedTicks    = 0;
        s.totalHorizSpeed    = 0;
        s.maxHorizSpeed      = 0;
        s.postFireworkTicks  = 0;
        s.fireworkAltGain    = 0;
        s.wasFirework        = false;
        s.glideStartY        = loc.getY();
        // Sets the elevation grace in ticks, which runChecks counts down. At y=120 the value is
        // 60; at y=90 it is 0.
        s.highElevationTicks = (loc.getY() > 150) ? 100 : (loc.getY() > 100) ? 60 : 0;
    }

    // ── Simülasyon tick'i ─────────────────────────────────────────────────

    private void tickSimulation(ElytraSim s, Location loc, Player player) {
        s.simTicks++;

        // Rockets count for 3 seconds here, against 1 second in checkPacketElytra.
        boolean recentFirework = (System.currentTimeMillis() - s.lastFireworkMs) < 3000L;

        if (recentFirework) {
            // While a rocket is active, horizontal speed grows by 12% per tick, compounding, and
            // vertical speed gains 0.35 capped at 1.0. After 10 ticks, 0.45 grows to about 1.4
            // before drag.
            double boost = 1.12;
            s.simVelX *= boost;
            s.simVelZ *= boost;
            s.simVelY  = Math.min(s.simVelY + 0.35, 1.0);
            s.wasFirework     = true;
            s.fireworkAltGain += Math.max(0, s.simVelY);
        } else if (s.wasFirework) {
            // The first tick after the rocket window ends starts a 60-tick grace, which only the
            // simulation check honours.
            s.postFireworkTicks = 60;
            s.wasFirework = false;
        }

        // Order is gravity, then drag, then clamp. A vertical speed of 0 becomes −0.04 and then
        // −0.0392.
        s.simVelY -= GRAVITY;
        s.simVelX *= DRAG;
        s.simVelZ *= DRAG;
        s.simVelY *= VERTICAL_DRAG;
        if (s.simVelY < -MAX_FALL_SPEED) s.simVelY = -MAX_FALL_SPEED;

        s.simX += s.simVelX;
        s.simY += s.simVelY;
        s.simZ += s.simVelZ;

        // simDy is the updated velocity, which equals this tick's simulated step.
        double simDy   = s.simVelY;
        double simHoriz = Math.sqrt(s.simVelX * s.simVelX + s.simVelZ * s.simVelZ);

        // Gerçek hareket
        double realDy   = loc.getY() - s.prevY;
        double realDX   = loc.getX() - s.prevX;
        double realDZ   = loc.getZ() - s.prevZ;
        s.prevY = loc.getY(); s.prevX = loc.getX(); s.prevZ = loc.getZ();
        double realHoriz = Math.sqrt(realDX * realDX + realDZ * realDZ);

        // Pencereye biriktir
        if (simDy < 0)    s.simWindowDescent  += Math.abs(simDy);
        // Only downward steps add to the descent sums; a rising tick adds nothing.
        s.simWindowHoriz   += simHoriz;
        if (realDy < 0)   s.realWindowDescent += Math.abs(realDy);
        s.realWindowHoriz  += realHoriz;

        // Hız ortalama takibi
        s.totalHorizSpeed += realHoriz;
        s.speedTicks++;
        if (realHoriz > s.maxHorizSpeed) s.maxHorizSpeed = realHoriz;

        // Cobweb istisna
        if (isInCobweb(player)) {
            // In cobweb both counters are zeroed. Otherwise, hover rises by one on any tick with
            // less than 0.005 vertical change while the simulated horizontal speed exceeds 0.1,
            // and falls by one otherwise. Super-speed rises on ticks over 0.8 blocks horizontally
            // with less than 0.1 vertical change, and falls by two otherwise.
            s.noDescentTicks = 0;
            s.superSpeedTicks = 0;
        } else {
            // Hover — yatay hareket var ama irtifa değişmiyor
            if (Math.abs(realDy) < 0.005 && simHoriz > 0.1)
                s.noDescentTicks++;
            else
                s.noDescentTicks = Math.max(0, s.noDescentTicks - 1);

            // Düz uçuşta çok hızlı yatay hareket
            if (realHoriz > 0.8 && Math.abs(realDy) < 0.1)
                s.superSpeedTicks++;
            else
                s.superSpeedTicks = Math.max(0, s.superSpeedTicks - 2);
        }

        // This grace counts down only while gliding; leaving the glide zeroes it.
        if (s.postFireworkTicks > 0) s.postFireworkTicks--;

        // 10 tick pencere sıfırla
        if (s.simTicks >= 10) {
            // Because runChecks runs after this reset on the same tick, it compares between zero
            // and nine ticks of summed movement.
            s.simTicks           = 0;
            s.simWindowDescent   = 0;
            s.realWindowDescent  = 0;
            s.simWindowHoriz     = 0;
            s.realWindowHoriz    = 0;
        }
    }

    // ── Kontrolleri çalıştır ──────────────────────────────────────────────

    private void runChecks(ElytraSim s, Location loc, Player player, UUID uuid) {
        boolean firework     = (System.currentTimeMillis() - s.lastFireworkMs) < 3000L;
        boolean postFirework = s.postFireworkTicks > 0;
        // The value is read before the decrement, so a start value of 60 suppresses these checks
        // on the first 60 gliding ticks.
        boolean hiElev   = s.highElevationTicks > 0;
        if (s.highElevationTicks > 0) s.highElevationTicks--;

        // KONTROL 1: Simülasyon vs Gerçek
        if (!firework && !postFirework && !hiElev && !isInCobweb(player) && s.glideTicks > 10) {
            // Descent and horizontal travel are summed into one figure per side.
            double totalSim  = s.simWindowDescent  + s.simWindowHoriz;
            double totalReal = s.realWindowDescent + s.realWindowHoriz;
            // 2× toleranslı eşik
            if (totalReal > totalSim * 2.0 && totalReal > 5.0) {
                // A flag needs real travel over 5 blocks and a ratio over 3, which also covers the
                // 2× test. Simulated 1.5 against real 5.2 gives 3.47 and flags; 2.0 against 5.5
                // gives 2.75 and does not. The floor of 0.01 only guards the division. Each check
                // returns after flagging, so at most one flag is raised per tick.
                double ratio = totalReal / Math.max(totalSim, 0.01);
                if (ratio > 3.0) {
                    flag(player, uuid, "ElytraFlight[Sim] ratio=" + fmt(ratio));
                    return;
                }
            }
        }

        // KONTROL 2: Hover — irtifa kaybetmeden ilerliyor
        if (!firework && !hiElev && !isInCobweb(player) && s.glideTicks > 20) {
            // The counter is zeroed after a flag, so a second hover flag needs more than 30 net
            // further ticks.
            if (s.noDescentTicks > 30) {
                flag(player, uuid, "ElytraFlight[Hover] ticks=" + s.noDescentTicks);
                s.noDescentTicks = 0;
                return;
            }
        }

        // KONTROL 3: Düz uçuşta süper hız
        if (!firework && !hiElev && !isInCobweb(player) && s.glideTicks > 20) {
            // Unlike the simulation check, this one does not honour the post-firework grace.
            if (s.superSpeedTicks > 20) {
                flag(player, uuid, "ElytraFlight[SuperSpeed] ticks=" + s.superSpeedTicks
                        + " max=" + fmt(s.maxHorizSpeed));
                s.superSpeedTicks = 0;
                return;
            }
        }

        // KONTROL 4: 30 tick ortalama hız
        if (s.speedTicks >= 30) {
            // This is evaluated once speedTicks reaches 30, and the counters reset whether or not
            // it flags. A total of 27 blocks over 30 ticks averages 0.9, but it flags only if some
            // tick also exceeded 2.0.
            double avgSpeed = s.totalHorizSpeed / s.speedTicks;
            // 0.85 blok/tick üstü ortalama şüpheli
            if (avgSpeed > 0.85 && s.maxHorizSpeed > 2.0
                    && !firework && !hiElev && !isInCobweb(player)) {
                flag(player, uuid, "ElytraFlight[AvgSpeed] avg=" + fmt(avgSpeed)
                        + " max=" + fmt(s.maxHorizSpeed));
            }
            s.speedTicks      = 0;
            s.totalHorizSpeed = 0;
            s.maxHorizSpeed   = 0;
        }
    }

    // ── Flag ──────────────────────────────────────────────────────────────

    private void flag(Player player, UUID uuid, String reason) {
        // The record is looked up again by uuid and skipped if it has been removed.
        ElytraSim s = state.get(uuid);
        if (s == null) return;   // oyuncunun durumu bu arada silinmiş olabilir
        s.vl++;
        debugLog(player, reason + " vl=" + s.vl + "/" + BAN_VL);
        if (s.vl >= BAN_VL) {
            // The record is removed before the ban, so any later tick starts a fresh one with vl
            // 0.
            state.remove(uuid);
            bm.banPlayer(player, reason);
        }
    }

    // ── Firework event ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onFirework(PlayerInteractEvent event) {
        // A right-click while gliding with a firework rocket in either hand stamps the time.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!event.getPlayer().isGliding()) return;
        if (event.getPlayer().getInventory().getItemInMainHand().getType() != Material.FIREWORK_ROCKET
                && event.getPlayer().getInventory().getItemInOffHand().getType() != Material.FIREWORK_ROCKET) return;
        // computeIfAbsent records the rocket even if no tick has created the record yet.
        state.computeIfAbsent(event.getPlayer().getUniqueId(), k -> new ElytraSim())
             .lastFireworkMs = System.currentTimeMillis();
    }

    // ── Cobweb kontrolü ───────────────────────────────────────────────────

    private boolean isInCobweb(Player player) {
        Material feet  = player.getLocation().getBlock().getType();
        // Checks the block at the feet and the block one above.
        Material chest = player.getLocation().clone().add(0, 1, 0).getBlock().getType();
        return feet == Material.COBWEB || chest == Material.COBWEB;
    }

    // ── Muafiyet ──────────────────────────────────────────────────────────

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(player.getUniqueId())
            || gm == GameMode.CREATIVE
            || gm == GameMode.SPECTATOR
            || player.isDead()
            || player.isInsideVehicle()
            || vm.hasJoinGrace(player.getUniqueId());
    }

    /**
     * Dropping the record also discards vl.
     */
    public void removePlayer(UUID uuid) { state.remove(uuid); }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][ElytraFlight] " + player.getName() + " » " + msg);
    }

    private String fmt(double v) { return String.format("%.2f", v); }
}
