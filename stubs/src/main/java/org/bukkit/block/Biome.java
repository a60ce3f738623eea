/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.block;

/** A handful of vanilla biomes, and CUSTOM for one that no vanilla key names. */
public enum Biome {
    PLAINS,
    FOREST,
    DESERT,
    OCEAN,
    JUNGLE,
    SWAMP,
    SAVANNA,
    TAIGA,
    SNOWY_PLAINS,
    CUSTOM
}
