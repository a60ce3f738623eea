package org.evsario.fogtoolsplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Palette of named colors for fog configuration.
 *
 * Use {@link #parseColor(String)} to resolve a name or a hex string.
 */
public final class FogColors {

    private static final Map<String, Integer> NAMED_COLORS;

    static {
        // LinkedHashMap keeps this listing order for the name lists below.
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("WHITE",      0xFFFFFF);
        m.put("BLACK",      0x000000);
        m.put("RED",        0xFF0000);
        m.put("GREEN",      0x00FF00);
        m.put("BLUE",       0x0000FF);
        m.put("YELLOW",     0xFFFF00);
        m.put("CYAN",       0x00FFFF);
        m.put("MAGENTA",    0xFF00FF);
        m.put("ORANGE",     0xFF8800);
        m.put("PINK",       0xFF88AA);
        m.put("PURPLE",     0x8800FF);
        m.put("GRAY",       0x888888);
        m.put("LIGHT_GRAY", 0xBBBBBB);
        m.put("DARK_GRAY",  0x444444);
        m.put("DARK_RED",   0x880000);
        m.put("DARK_GREEN", 0x008800);
        m.put("DARK_BLUE",  0x000088);
        m.put("GOLD",       0xFFAA00);
        m.put("AQUA",       0x55FFFF);
        m.put("LIME",       0x55FF55);
        m.put("NAVY",       0x000055);
        m.put("MAROON",     0x550000);
        m.put("OLIVE",      0x808000);
        m.put("TEAL",       0x008080);
        m.put("SILVER",     0xC0C0C0);
        NAMED_COLORS = Collections.unmodifiableMap(m);
    }

    private FogColors() {}

    public static Set<String> getColorNames() {
        // An unmodifiable view, so callers cannot change the palette.
        return NAMED_COLORS.keySet();
    }

    public static List<String> getColorNameList() {
        // A mutable copy in palette order.
        return new ArrayList<>(NAMED_COLORS.keySet());
    }

    /**
     * Parses a color argument: either a name from the palette, or a 6-digit hex string.
     *
     * @throws IllegalArgumentException if the value is neither a known name nor valid hex
     */
    public static int parseColor(String value) {
        // Names are tried before hex and are matched without regard to case.
        String upper = value.toUpperCase();
        if (NAMED_COLORS.containsKey(upper)) {
            return NAMED_COLORS.get(upper);
        }
        // Only a single leading '#' is stripped.
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Exactly six digits and no alpha, so the result is 0..0xFFFFFF, e.g. "#FF5500" gives
        // 16733440.
        if (hex.matches("[0-9a-fA-F]{6}")) {
            return Integer.parseInt(hex, 16);
        }
        throw new IllegalArgumentException(
                "Unknown color '" + value + "'. Use a name (YELLOW, RED...) or hex (FF5500)."
        );
    }
}
