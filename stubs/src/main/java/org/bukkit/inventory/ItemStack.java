// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members AntiCheat calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class ItemStack {
    private final Material type;
    private final int amount;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return !enchantments.isEmpty(); }
    public boolean containsEnchantment(Enchantment ench) { return enchantments.containsKey(ench); }
    public int getEnchantmentLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }
    public void addEnchantment(Enchantment ench, int level) {
        // Only the level range is checked here; Bukkit's ItemStack also throws when the
        // enchantment cannot be applied to this item's type.
        if (level < 1 || level > ench.getMaxLevel())
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ", bounds are 1 to " + ench.getMaxLevel() + ")");
        addUnsafeEnchantment(ench, level);
    }
    public void addUnsafeEnchantment(Enchantment ench, int level) { enchantments.put(ench, level); }
    @Override public ItemStack clone() { ItemStack c = new ItemStack(type, amount); c.enchantments.putAll(enchantments); return c; }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (enchantments.isEmpty() ? "" : ", " + enchantments) + "}"; }
}
