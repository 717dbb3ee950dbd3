// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): only the types the stand-in server spawns.
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, GHAST, ARROW, WIND_CHARGE, BOAT }
