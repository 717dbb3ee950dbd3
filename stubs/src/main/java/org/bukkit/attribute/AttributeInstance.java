// Stand-in for the Bukkit API (org.bukkit.attribute.AttributeInstance): only the members AntiCheat calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();
    void setBaseValue(double value);
    double getValue();
}
