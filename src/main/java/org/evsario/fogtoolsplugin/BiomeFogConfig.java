/*
 * Holds the fog settings for one biome in one of two shapes: a single-color fog (SET) or a
 * three-color gradient with a direction byte (GRADIENT). Instances come only from the two static
 * factories. Each factory fills the shared fields plus its own shape's fields, so the other
 * shape's fields stay zero. toMap flattens a config into a map keyed by field name, and fromMap
 * rebuilds it from such a map, picking the factory by the "type" key. BiomeFogManager uses this
 * pair to save and load YAML, and the getters to build packets.
 */
package org.evsario.fogtoolsplugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable fog configuration for a single biome.
 */
public class BiomeFogConfig {

    /**
     * Decides which fields carry meaning and which keys toMap writes and fromMap reads.
     */
    private final Type type;

    // Common fields (rgb is used by SET only)
    private float radius;
    private float density;
    private int rgb;
    private boolean sky;
    private float opacity;
    private int fadeIn;
    private int fadeOut;

    // Gradient only
    private byte direction;
    private int topRgb;
    private int centerRgb;
    private int bottomRgb;

    /**
     * Private so the factories are the only way to get an instance with a consistent type.
     */
    private BiomeFogConfig(Type type) {
        this.type = type;
    }

    public static BiomeFogConfig createSet(float radius, float density, int rgb, boolean sky, float opacity, int fadeIn, int fadeOut) {
        BiomeFogConfig cfg = new BiomeFogConfig(Type.SET);
        cfg.radius = radius;
        cfg.density = density;
        cfg.rgb = rgb;
        cfg.sky = sky;
        cfg.opacity = opacity;
        cfg.fadeIn = fadeIn;
        cfg.fadeOut = fadeOut;
        return cfg;
    }

    public static BiomeFogConfig createGradient(byte direction, float radius, float density, int topRgb, int centerRgb, int bottomRgb,
                                                boolean sky, float opacity, int fadeIn, int fadeOut) {
        BiomeFogConfig cfg = new BiomeFogConfig(Type.GRADIENT);
        cfg.direction = direction;
        cfg.radius = radius;
        cfg.density = density;
        cfg.topRgb = topRgb;
        cfg.centerRgb = centerRgb;
        cfg.bottomRgb = bottomRgb;
        cfg.sky = sky;
        cfg.opacity = opacity;
        cfg.fadeIn = fadeIn;
        cfg.fadeOut = fadeOut;
        return cfg;
    }

    /**
     * LinkedHashMap keeps insertion order, so the saved YAML lists shared keys first. A SET config
     * gives 8 keys (type through fadeOut, then rgb); a GRADIENT config gives 11.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();

        map.put("type", type.name());
        map.put("radius", radius);
        map.put("density", density);
        map.put("sky", sky);
        map.put("opacity", opacity);
        map.put("fadeIn", fadeIn);
        map.put("fadeOut", fadeOut);

        if (type == Type.SET) {
            map.put("rgb", rgb);
        } else {
            map.put("direction", direction);
            map.put("topRgb", topRgb);
            map.put("centerRgb", centerRgb);
            map.put("bottomRgb", bottomRgb);
        }

        return map;
    }

    public static BiomeFogConfig fromMap(Map<?, ?> map) {
        // Uppercasing lets "gradient" load as GRADIENT. A missing type becomes "NULL" and valueOf
        // throws IllegalArgumentException, which loadBiomeFogs catches.
        Type type = Type.valueOf(String.valueOf(map.get("type")).toUpperCase());
        // A missing or non-numeric value reaches Float.parseFloat and throws
        // NumberFormatException, a kind of IllegalArgumentException.
        float radius = asFloat(map.get("radius"));
        float density = asFloat(map.get("density"));
        // Unlike the numeric fields, a missing sky key does not throw; it reads as false.
        boolean sky = asBoolean(map.get("sky"));
        float opacity = asFloat(map.get("opacity"));
        int fadeIn = asInt(map.get("fadeIn"));
        int fadeOut = asInt(map.get("fadeOut"));

        if (type == Type.SET) {
            return createSet(radius, density, asInt(map.get("rgb")), sky, opacity, fadeIn, fadeOut);
        } else {
            // The int-to-byte cast keeps only the low 8 bits, so a stored 300 comes back as 44.
            return createGradient(
                    (byte) asInt(map.get("direction")),
                    radius,
                    density,
                    asInt(map.get("topRgb")),
                    asInt(map.get("centerRgb")),
                    asInt(map.get("bottomRgb")),
                    sky,
                    opacity,
                    fadeIn,
                    fadeOut
            );
        }
    }

    /**
     * YAML may hand back a Double or Integer, so any Number is accepted; anything else is parsed
     * as text, e.g. "0.5" gives 0.5f.
     */
    private static float asFloat(Object value) {
        if (value instanceof Number n) {
            return n.floatValue();
        }
        return Float.parseFloat(String.valueOf(value));
    }

    /**
     * intValue truncates, so a stored 2.9 becomes 2.
     */
    private static int asInt(Object value) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return Integer.parseInt(String.valueOf(value));
    }

    /**
     * Only a Boolean or the text "true" in any case yields true; every other value yields false.
     */
    private static boolean asBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    public Type getType() {
        return type;
    }

    public float getRadius() {
        return radius;
    }

    public float getDensity() {
        return density;
    }

    public int getRgb() {
        return rgb;
    }

    public boolean isSky() {
        return sky;
    }

    public float getOpacity() {
        return opacity;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    public byte getDirection() {
        return direction;
    }

    public int getTopRgb() {
        return topRgb;
    }

    public int getCenterRgb() {
        return centerRgb;
    }

    public int getBottomRgb() {
        return bottomRgb;
    }

    public enum Type {
        SET,
        GRADIENT
    }
}
