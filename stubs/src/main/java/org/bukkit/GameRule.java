// Stand-in for the Bukkit API (org.bukkit.GameRule): only the rules AntiCheat reads.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");

    private final String name;
    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return "GameRule{" + name + "}"; }
}
