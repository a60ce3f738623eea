/* Stand-in of the Bukkit server API (see README): only what FogToolsPlugin calls, written from its calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface Entity {

    UUID getUniqueId();

    Location getLocation();
}
