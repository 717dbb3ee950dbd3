// Stand-in for the Bukkit API (org.bukkit.Material): only the materials AntiCheat names, with vanilla-like properties.
package org.bukkit;

public enum Material {
    // flags: 1 = solid, 2 = occluding, 4 = item only (no block form)
    AIR(0, 0), CAVE_AIR(0, 0), VOID_AIR(0, 0),
    STONE(1.5f, 3), DEEPSLATE(3, 3), DIRT(0.5f, 3), GRASS_BLOCK(0.6f, 3), COBBLESTONE(2, 3),
    OBSIDIAN(50, 3), BEDROCK(-1, 3), SAND(0.5f, 3), NETHERRACK(0.4f, 3), OAK_PLANKS(2, 3), OAK_LOG(2, 3),
    GLASS(0.3f, 1), OAK_LEAVES(0.2f, 1),
    COAL_ORE(3, 3), IRON_ORE(3, 3), GOLD_ORE(3, 3), DIAMOND_ORE(3, 3),
    DEEPSLATE_IRON_ORE(4.5f, 3), DEEPSLATE_DIAMOND_ORE(4.5f, 3), ANCIENT_DEBRIS(30, 3),
    ICE(0.5f, 1), PACKED_ICE(0.5f, 3), BLUE_ICE(2.8f, 3), FROSTED_ICE(0.5f, 1),
    SLIME_BLOCK(0, 1), HONEY_BLOCK(0, 1), SOUL_SAND(0.5f, 3), SOUL_SOIL(0.5f, 3), HAY_BLOCK(0.5f, 3),
    SNOW(0.1f, 0), SNOW_BLOCK(0.2f, 3), POWDER_SNOW(0.25f, 0),
    WATER(100, 0), LAVA(100, 0), BUBBLE_COLUMN(0, 0),
    COBWEB(4, 0), SWEET_BERRY_BUSH(0, 0), SHORT_GRASS(0, 0),
    LADDER(0.4f, 0), VINE(0.2f, 0), SCAFFOLDING(0, 0),
    TWISTING_VINES(0, 0), TWISTING_VINES_PLANT(0, 0), WEEPING_VINES(0, 0), WEEPING_VINES_PLANT(0, 0),
    CAVE_VINES(0, 0), CAVE_VINES_PLANT(0, 0), KELP(0, 0), KELP_PLANT(0, 0),
    WHITE_BED(0.2f, 1), ORANGE_BED(0.2f, 1), MAGENTA_BED(0.2f, 1), LIGHT_BLUE_BED(0.2f, 1), YELLOW_BED(0.2f, 1),
    LIME_BED(0.2f, 1), PINK_BED(0.2f, 1), GRAY_BED(0.2f, 1), LIGHT_GRAY_BED(0.2f, 1), CYAN_BED(0.2f, 1),
    PURPLE_BED(0.2f, 1), BLUE_BED(0.2f, 1), BROWN_BED(0.2f, 1), GREEN_BED(0.2f, 1), RED_BED(0.2f, 1), BLACK_BED(0.2f, 1),
    WOODEN_PICKAXE(0, 4), STONE_PICKAXE(0, 4), IRON_PICKAXE(0, 4), GOLDEN_PICKAXE(0, 4), DIAMOND_PICKAXE(0, 4), NETHERITE_PICKAXE(0, 4),
    IRON_SHOVEL(0, 4), DIAMOND_SHOVEL(0, 4), SHEARS(0, 4),
    WOODEN_AXE(0, 4), IRON_AXE(0, 4), DIAMOND_AXE(0, 4), NETHERITE_AXE(0, 4),
    WOODEN_SWORD(0, 4), STONE_SWORD(0, 4), IRON_SWORD(0, 4), DIAMOND_SWORD(0, 4), NETHERITE_SWORD(0, 4),
    MACE(0, 4), BOW(0, 4), CROSSBOW(0, 4), TRIDENT(0, 4), WIND_CHARGE(0, 4), SHIELD(0, 4), FIREWORK_ROCKET(0, 4),
    ELYTRA(0, 4), LEATHER_BOOTS(0, 4), IRON_BOOTS(0, 4), DIAMOND_BOOTS(0, 4);

    private final float hardness;
    private final int flags;

    Material(float hardness, int flags) { this.hardness = hardness; this.flags = flags; }

    public boolean isBlock() { return (flags & 4) == 0; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isSolid() { return (flags & 1) != 0; }
    public boolean isOccluding() { return (flags & 2) != 0; }
    public float getHardness() {
        if (!isBlock()) throw new IllegalArgumentException(this + " isn't a block type");
        return hardness;
    }
}
