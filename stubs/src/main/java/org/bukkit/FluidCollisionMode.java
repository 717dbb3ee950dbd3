// Stand-in for the Bukkit API (org.bukkit.FluidCollisionMode).
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
