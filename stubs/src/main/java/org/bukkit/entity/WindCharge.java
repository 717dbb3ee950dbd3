// Stand-in for the Bukkit API (org.bukkit.entity.WindCharge).
package org.bukkit.entity;

public interface WindCharge extends AbstractWindCharge {}
