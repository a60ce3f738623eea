/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.block;

public interface Block {

    Biome getBiome();
}
