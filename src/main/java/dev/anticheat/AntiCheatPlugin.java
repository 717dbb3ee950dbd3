/*
 * Starts an anti-cheat plugin on a Bukkit server: onEnable loads the config, builds the five
 * managers, constructs and registers the check listeners and a player-state listener, wires two
 * commands, and logs a startup summary. The plugin object is the shared hub. It keeps a static
 * reference to itself, exposes every manager and stored listener through getters, and derives the
 * chat and console prefixes from a configurable nickname. Checks report through alertFlag, which
 * turns a raw check id into a readable label, messages the chosen online players, logs to the
 * console, and can forward the flag to a Discord webhook.
 */
package dev.anticheat;

import dev.anticheat.commands.AntiCheatCommand;
import dev.anticheat.commands.DiscordWebhookCommand;
import dev.anticheat.listeners.AirPlaceListener;
import dev.anticheat.listeners.AntiFastBreakListener;
import dev.anticheat.listeners.AntiKnockbackListener;
import dev.anticheat.listeners.AntiMaceDamageListener;
import dev.anticheat.listeners.AntiTimerListener;
import dev.anticheat.listeners.BoatFlyListener;
import dev.anticheat.listeners.ClickTpListener;
import dev.anticheat.listeners.CombatSimulationListener;
import dev.anticheat.listeners.CritListener;
import dev.anticheat.listeners.ElytraFlightListener;
import dev.anticheat.listeners.FastLadderListener;
import dev.anticheat.listeners.FlyListener;
import dev.anticheat.listeners.ImpossibleSprintListener;
import dev.anticheat.listeners.InventoryAttackListener;
import dev.anticheat.listeners.InventoryWalkListener;
import dev.anticheat.listeners.JetpackListener;
import dev.anticheat.listeners.MiscCheatListener;
import dev.anticheat.listeners.MovementSimulationListener;
import dev.anticheat.listeners.NoFallListener;
import dev.anticheat.listeners.NoWebListener;
import dev.anticheat.listeners.PlayerStateListener;
import dev.anticheat.listeners.ReachListener;
import dev.anticheat.listeners.ScaffoldListener;
import dev.anticheat.listeners.SnowWalkListener;
import dev.anticheat.listeners.SpeedListener;
import dev.anticheat.listeners.TriggerBotListener;
import dev.anticheat.listeners.VClipListener;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.DiscordWebhookManager;
import dev.anticheat.managers.HistoryManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.ColorUtil;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Singleton-style entry point. All state is created in onEnable, so every getter below returns
 * null until that method has run.
 */
public final class AntiCheatPlugin extends JavaPlugin {

    /**
     * Assigned at the start of onEnable so that code reached during startup can already call
     * getInstance.
     */
    private static AntiCheatPlugin instance;

    /**
     * Created in onEnable before any listener, so a listener constructor that asks the plugin for
     * a manager gets an object rather than null.
     */
    private BanManager         banManager;
    private ViolationManager   violationManager;
    private WhitelistManager   whitelistManager;
    private HistoryManager     historyManager;
    private DiscordWebhookManager discordWebhookManager;

    /**
     * Listeners are kept in fields, not just registered, so other code can reach a specific
     * check's state through the getters below.
     */
    private FlyListener                flyListener;
    private ReachListener              reachListener;
    private SpeedListener              speedListener;
    private AirPlaceListener           airPlaceListener;
    private InventoryAttackListener    inventoryAttackListener;
    private MiscCheatListener          miscCheatListener;
    private AntiKnockbackListener      antiKnockbackListener;
    private NoFallListener             noFallListener;
    private InventoryWalkListener      inventoryWalkListener;
    private FastLadderListener         fastLadderListener;
    private SnowWalkListener           snowWalkListener;
    private ScaffoldListener           scaffoldListener;
    private ClickTpListener            clickTpListener;
    private VClipListener              vclipListener;
    private CritListener               critListener;
    private ImpossibleSprintListener   impossibleSprintListener;
    private NoWebListener              noWebListener;
    private BoatFlyListener            boatFlyListener;
    private JetpackListener            jetpackListener;
    private CombatSimulationListener   combatSimulationListener;
    private AntiMaceDamageListener     maceDamageListener;
    private ElytraFlightListener       elytraFlightListener;
    private TriggerBotListener         triggerBotListener;
    private MovementSimulationListener moveSimListener;
    private AntiTimerListener          antiTimerListener;
    private AntiFastBreakListener      antiFastBreakListener;

    @Override
    public void onEnable() {
        instance = this;
        // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
        // then reads whatever is on disk, so edited values survive a restart.
        saveDefaultConfig();
        reloadConfig();

        // Makes sure the plugin folder exists before the managers below, which receive the plugin
        // and may read or write files there.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        // Managers are built first and listeners second; moving a listener above this block could
        // expose it to null managers if it fetches them in its constructor.
        whitelistManager  = new WhitelistManager(this);
        banManager        = new BanManager(this);
        violationManager  = new ViolationManager(this);
        historyManager    = new HistoryManager(this);
        discordWebhookManager = new DiscordWebhookManager(this);

        flyListener               = new FlyListener(this);
        reachListener             = new ReachListener(this);
        speedListener             = new SpeedListener(this);
        airPlaceListener          = new AirPlaceListener(this);
        inventoryAttackListener   = new InventoryAttackListener(this);
        miscCheatListener         = new MiscCheatListener(this);
        antiKnockbackListener     = new AntiKnockbackListener(this);
        noFallListener            = new NoFallListener(this);
        inventoryWalkListener     = new InventoryWalkListener(this);
        fastLadderListener        = new FastLadderListener(this);
        snowWalkListener          = new SnowWalkListener(this);
        scaffoldListener          = new ScaffoldListener(this);
        clickTpListener           = new ClickTpListener(this);
        vclipListener             = new VClipListener(this);
        critListener              = new CritListener(this);
        impossibleSprintListener  = new ImpossibleSprintListener(this);
        noWebListener             = new NoWebListener(this);
        boatFlyListener           = new BoatFlyListener(this);
        jetpackListener           = new JetpackListener(this);
        combatSimulationListener  = new CombatSimulationListener(this);
        maceDamageListener        = new AntiMaceDamageListener(this);
        elytraFlightListener      = new ElytraFlightListener(this);
        triggerBotListener        = new TriggerBotListener(this);
        moveSimListener           = new MovementSimulationListener(this);
        antiTimerListener         = new AntiTimerListener(this);
        antiFastBreakListener     = new AntiFastBreakListener(this);

        getServer().getPluginManager().registerEvents(flyListener,               this);
        getServer().getPluginManager().registerEvents(reachListener,             this);
        getServer().getPluginManager().registerEvents(speedListener,             this);
        getServer().getPluginManager().registerEvents(airPlaceListener,          this);
        getServer().getPluginManager().registerEvents(inventoryAttackListener,   this);
        getServer().getPluginManager().registerEvents(miscCheatListener,         this);
        getServer().getPluginManager().registerEvents(antiKnockbackListener,     this);
        getServer().getPluginManager().registerEvents(noFallListener,            this);
        getServer().getPluginManager().registerEvents(inventoryWalkListener,     this);
        getServer().getPluginManager().registerEvents(fastLadderListener,        this);
        getServer().getPluginManager().registerEvents(snowWalkListener,          this);
        getServer().getPluginManager().registerEvents(scaffoldListener,          this);
        getServer().getPluginManager().registerEvents(clickTpListener,           this);
        getServer().getPluginManager().registerEvents(vclipListener,             this);
        getServer().getPluginManager().registerEvents(critListener,              this);
        getServer().getPluginManager().registerEvents(impossibleSprintListener,  this);
        getServer().getPluginManager().registerEvents(noWebListener,             this);
        getServer().getPluginManager().registerEvents(boatFlyListener,           this);
        getServer().getPluginManager().registerEvents(jetpackListener,           this);
        getServer().getPluginManager().registerEvents(combatSimulationListener,  this);
        getServer().getPluginManager().registerEvents(maceDamageListener,        this);
        getServer().getPluginManager().registerEvents(elytraFlightListener,      this);
        getServer().getPluginManager().registerEvents(triggerBotListener,        this);
        getServer().getPluginManager().registerEvents(moveSimListener,           this);
        getServer().getPluginManager().registerEvents(antiTimerListener,         this);
        getServer().getPluginManager().registerEvents(antiFastBreakListener,     this);
        // This listener is registered without being stored, so no getter exposes it.
        getServer().getPluginManager().registerEvents(new PlayerStateListener(this), this);

        AntiCheatCommand cmd = new AntiCheatCommand(this);
        // The executor also serves as tab completer, so completions come from the same object that
        // runs the command.
        getCommand("anticheat").setExecutor(cmd);
        getCommand("anticheat").setTabCompleter(cmd);
        DiscordWebhookCommand discordCmd = new DiscordWebhookCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml, so the webhook
        // command is only wired when it is declared.
        if (getCommand("discord-webhook") != null) {
            getCommand("discord-webhook").setExecutor(discordCmd);
            getCommand("discord-webhook").setTabCompleter(discordCmd);
        }

        // Builds a human-readable label used only in the startup log below. Any value not listed,
        // including the default "temp", falls to the temp-ban label. For example, a missing
        // ban.duration-days gives "Temp ban (30d)".
        String punMode;
        switch (getConfig().getString("punishment.mode", "temp")) {
            case "alert"      -> punMode = "Alerts only (no action)";
            case "rubberband" -> punMode = "Rubberband (lagback)";
            case "kick"       -> punMode = "Kick only";
            case "permanent"  -> punMode = "Permanent ban";
            default           -> punMode = "Temp ban (" + getConfig().getInt("ban.duration-days", 30) + "d)";
        }

        String name = getDisplayName();
        getLogger().info(ColorUtil.strip("&a[" + name + "] Enabled — Bukkit 1.21.1"));
        // The extra line appears only when getDisplayName returns something other than the
        // built-in fallback.
        if (!name.equals("AntiCheat")) {
            getLogger().info(ColorUtil.strip("&a[" + name + "] Custom nickname active"));
        }
        getLogger().info(ColorUtil.strip("&a[" + name + "] Punishment mode: " + punMode));
        getLogger().info(ColorUtil.strip("&a[" + name + "] Checks active: Fly, Speed, Reach, RangedReach, AirPlace, NoFall, KillauraInventory, ZeroHungerSprint, SleepMovement, AntiKnockback, FastLadder, SnowWalk, InventoryWalk, Scaffold, ClickTp, VClip, Crit, ImpossibleSprint, NoWeb, BoatFly, Jetpack, Combat, FastBreak, MaceCheat, ElytraFlight, TriggerBot, MoveSim, Timer"));
        // The URL is passed through maskUrl before logging, so the console shows a masked form
        // instead of the raw configured value.
        if (discordWebhookManager.isEnabled()) {
            getLogger().info(ColorUtil.strip("&a[" + name + "] Discord webhook: &f" + discordWebhookManager.maskUrl(discordWebhookManager.getWebhookUrl())));
        } else {
            getLogger().info(ColorUtil.strip("&7[" + name + "] Discord webhook: not configured (use /discord-webhook <url>)"));
        }
    }

    @Override
    public void onDisable() {
        // violationManager can still be null if onEnable failed before it was built, so the guard
        // keeps shutdown from throwing in that case.
        if (violationManager != null) violationManager.cleanup();
        getLogger().info("[" + getDisplayName() + "] Disabled.");
    }

    // ── Centralized nickname + prefix ────────────────────────────────────────────

    /**
     * Never returns null. Reads the custom display nickname from config,
     * falling back to "AntiCheat" if absent or empty.
     *
     * Config keys (in priority order):
     *   branding.nickname
     *   settings.nickname
     *   nickname
     */
    public String getDisplayName() {
        // Checks three keys in order and moves to the next key when a value is missing or only
        // whitespace. For example, a branding.nickname of "   " falls through to
        // settings.nickname.
        String nick = getConfig().getString("branding.nickname", null);
        if (nick == null || nick.trim().isEmpty()) {
            nick = getConfig().getString("settings.nickname", null);
        }
        if (nick == null || nick.trim().isEmpty()) {
            nick = getConfig().getString("nickname", null);
        }
        if (nick == null || nick.trim().isEmpty()) return "AntiCheat";

        // The length limit is measured on the stripped text but applied to the raw text. "&cGuard"
        // has 5 visible characters and is kept whole, while a plain 40-character nickname is cut
        // to its first 32 characters.
        String trimmed = nick.trim();
        // If the visible text (color codes stripped) exceeds 32 characters, cut the raw text to 32
        String visible = ColorUtil.strip(trimmed);
        if (visible.length() > 32) {
            trimmed = trimmed.substring(0, 32);
        }
        return trimmed;
    }

    /**
     * Build the full chat prefix — e.g. §8[§cYour Name§8] 
     * Never returns null.
     */
    public String getPrefix() {
        // A name containing '&' is wrapped only in the grey brackets, so its own colors show.
        // "Guard" becomes "&8[&cGuard&8] " with red text, and "&bGuard" becomes "&8[&bGuard&8] "
        // before colorize.
        String name = getDisplayName();
        // If the user specified their own colors, use raw; otherwise wrap with default colors
        if (name.contains("&")) {
            return ColorUtil.colorize("&8[" + name + "&8] ");
        }
        return ColorUtil.colorize("&8[&c" + name + "&8] ");
    }

    /**
     * Console prefix — colorless, inside brackets.
     */
    public String getConsolePrefix() {
        // Strips color codes so console output carries no formatting, for example "[Guard]".
        return "[" + ColorUtil.strip(getDisplayName()) + "]";
    }

    // ── Staff alerts ──────────────────────────────────────────────────────────────

    public void alertFlag(Player p, String check) {
        // The chat message uses the readable label, while the console line below also keeps the
        // raw check id, so log lines can be traced back to the exact sub-check.
        String simpleCheck = simplifyCheck(check);
        String msg = ColorUtil.colorize(
            "&8[&c" + getDisplayName() + "&8] &c⚑ &f" + p.getName()
          + " &7flagged for &c" + simpleCheck);
        // Recipient rules are "all" for every online player and "ops" for operators only. Any
        // other value, including the default "staff", means players holding anticheat.admin.
        String recipient = getConfig().getString("flags.alerts-recipient", "staff");

        for (Player online : getServer().getOnlinePlayers()) {
            boolean show = switch (recipient) {
                case "all" -> true;
                case "ops" -> online.isOp();
                default    -> online.hasPermission("anticheat.admin");
            };
            if (show) online.sendMessage(msg);
        }
        // Logged once per flag, regardless of how many players received the chat message.
        getLogger().info(getConsolePrefix() + " FLAG: "
                + p.getName() + " | " + simpleCheck + " | (raw: " + check + ")");

        // Discord webhook — fires on every flag if send-on-flag is set and the webhook is enabled
        if (getConfig().getBoolean("discord.send-on-flag", true)) {
            try {
                // Both the socket address and its resolved address can be null, so either case
                // falls back to the literal "unknown" instead of throwing.
                String ip = (p.getAddress() != null && p.getAddress().getAddress() != null)
                        ? p.getAddress().getAddress().getHostAddress()
                        : "unknown";
                if (discordWebhookManager != null && discordWebhookManager.isEnabled()) {
                    discordWebhookManager.sendAlert(p, check, ip);
                }
            } catch (Exception e) {
                getLogger().warning("[AntiCheat] Failed to dispatch Discord webhook: " + e.getMessage());
            }
        }
    }

    /**
     * Maps a raw check id to a display label by the first matching prefix, testing top to bottom.
     * For example, "FlyHover" and "HFlightA" both become "Flight", and an id matching no prefix,
     * such as "Xyz", is returned unchanged. Adding a new prefix that starts with an existing one
     * requires placing it above that one.
     */
    private String simplifyCheck(String check) {
        if (check.startsWith("Fly"))              return "Flight";
        if (check.startsWith("Speed"))            return "Speed";
        if (check.startsWith("Reach"))            return "Reach";
        if (check.startsWith("NoFall"))           return "No Fall";
        if (check.startsWith("InventoryWalk"))    return "Inventory Walk";
        if (check.startsWith("InventoryAttack"))  return "Killaura";
        if (check.startsWith("Killaura"))         return "Killaura";
        if (check.startsWith("AntiKnockback"))    return "Anti-Knockback";
        if (check.startsWith("AirPlace"))         return "Air Place";
        if (check.startsWith("FastLadder"))       return "Fast Ladder";
        if (check.startsWith("SnowWalk"))         return "Snow Walk";
        if (check.startsWith("ZeroHunger"))       return "Zero Hunger Sprint";
        if (check.startsWith("Sleep"))            return "Sleep Movement";
        if (check.startsWith("Scaffold"))         return "Scaffold";
        if (check.startsWith("ClickTp"))          return "Click Teleport";
        if (check.startsWith("VClip"))            return "Vertical Clip";
        if (check.startsWith("HFlight"))          return "Flight";
        if (check.startsWith("Crit"))             return "Criticals";
        if (check.startsWith("ImpossibleSprint")) return "Impossible Sprint";
        if (check.startsWith("RangedReach"))      return "Ranged Reach";
        if (check.startsWith("NoWeb"))            return "No Web";
        if (check.startsWith("BoatFly"))          return "Boat Fly";
        if (check.startsWith("Jetpack"))          return "Jetpack";
        if (check.startsWith("Combat"))           return "Combat";
        if (check.startsWith("MaceDamage"))       return "Mace Cheat";
        if (check.startsWith("Elytra"))           return "Elytra Flight";
        if (check.startsWith("TriggerBot"))       return "Trigger Bot";
        if (check.startsWith("Step"))             return "Step";
        if (check.startsWith("Spider"))           return "Spider";
        if (check.startsWith("Timer"))            return "Timer";
        if (check.startsWith("FastBreak"))        return "Fast Break";
        return check;
    }

    // ── Getters ───────────────────────────────────────────────────────────────────

    public static AntiCheatPlugin getInstance()          { return instance; }
    /**
     * These return the instances created in onEnable. Like getInstance, they are null before
     * enable and after a failed startup.
     */
    public BanManager        getBanManager()             { return banManager; }
    public ViolationManager  getViolationManager()       { return violationManager; }
    public WhitelistManager  getWhitelistManager()       { return whitelistManager; }
    public HistoryManager    getHistoryManager()         { return historyManager; }
    public DiscordWebhookManager getDiscordWebhookManager() { return discordWebhookManager; }
    public FlyListener              getFlyListener()               { return flyListener; }
    public ReachListener            getReachListener()             { return reachListener; }
    public SpeedListener            getSpeedListener()             { return speedListener; }
    public AirPlaceListener         getAirPlaceListener()          { return airPlaceListener; }
    public InventoryAttackListener  getInventoryAttackListener()   { return inventoryAttackListener; }
    public MiscCheatListener        getMiscCheatListener()         { return miscCheatListener; }
    public AntiKnockbackListener    getAntiKnockbackListener()     { return antiKnockbackListener; }
    public NoFallListener           getNoFallListener()            { return noFallListener; }
    public InventoryWalkListener    getInventoryWalkListener()     { return inventoryWalkListener; }
    public FastLadderListener       getFastLadderListener()        { return fastLadderListener; }
    public SnowWalkListener         getSnowWalkListener()          { return snowWalkListener; }
    public ScaffoldListener         getScaffoldListener()          { return scaffoldListener; }
    public ClickTpListener          getClickTpListener()           { return clickTpListener; }
    public VClipListener            getVClipListener()             { return vclipListener; }
    public CritListener             getCritListener()              { return critListener; }
    public ImpossibleSprintListener getImpossibleSprintListener()  { return impossibleSprintListener; }
    public NoWebListener            getNoWebListener()             { return noWebListener; }
    public BoatFlyListener          getBoatFlyListener()           { return boatFlyListener; }
    public JetpackListener          getJetpackListener()           { return jetpackListener; }
    public CombatSimulationListener  getCombatSimulationListener()  { return combatSimulationListener; }
    public AntiMaceDamageListener    getMaceDamageListener()        { return maceDamageListener; }
    public ElytraFlightListener      getElytraFlightListener()      { return elytraFlightListener; }
    public TriggerBotListener        getTriggerBotListener()        { return triggerBotListener; }
    public MovementSimulationListener getMoveSimListener()          { return moveSimListener; }
    public AntiTimerListener         getAntiTimerListener()         { return antiTimerListener; }
    public AntiFastBreakListener     getAntiFastBreakListener()    { return antiFastBreakListener; }
}
