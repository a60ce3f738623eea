/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit;

import org.bukkit.block.Block;

/** A place in the world; the stand-in knows of it only the block there. */
public class Location {

    private final Block block;

    public Location(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
