/*
 * Clamps, rounds and maps the scale applied to imported vertices, keeping every value on a 0.01
 * grid between 0.01 and 10.0. normalize is the single rule, and the slider conversions and apply
 * all pass through it.
 */
package com.fenveza.nmesh.modelimport;

import com.fenveza.nmesh.mesh.MeshTemplateData;

/** Import-only scale applied to the vertices of a mesh template. */
public final class ImportScale {
    public static final double MIN = 0.01D;
    public static final double MAX = 10.0D;
    public static final double STEP = 0.01D;
    public static final double DEFAULT = 1.0D;

    /**
     * 999 steps of 0.01 above MIN reach MAX exactly (0.01 + 999 × 0.01 = 10.0), so slider
     * positions give 1000 distinct scales.
     */
    private static final int MAX_STEP_INDEX = 999;

    private ImportScale() {}

    /**
     * NaN and infinities fall back to DEFAULT, and other values are clamped and then rounded to
     * hundredths, e.g. 3.14159 → 314.159 → 314 → 3.14.
     */
    public static double normalize(double requested) {
        if (!Double.isFinite(requested)) {
            return DEFAULT;
        }
        int hundredths = (int) Math.round(Math.clamp(requested, MIN, MAX) * 100.0D);
        return hundredths / 100.0D;
    }

    public static double fromSlider(double position) {
        // Position 0.5 gives 499.5, which rounds to step 500, so the scale is 0.01 + 5.0 = 5.01.
        int step = (int) Math.round(Math.clamp(position, 0.0D, 1.0D) * MAX_STEP_INDEX);
        return normalize(MIN + step * STEP);
    }

    public static double toSlider(double scale) {
        return (normalize(scale) - MIN) / (MAX - MIN);
    }

    public static MeshTemplateData apply(MeshTemplateData template, double requested) {
        double scale = normalize(requested);
        // Any request that rounds to 1.00 normalizes to exactly 1.0, so this exact comparison is
        // reliable, and it returns the same template without copying its vertices.
        if (scale == DEFAULT) {
            return template;
        }
        return MeshTemplateData.imported(
            template.sourceName(),
            template.relativeVertices().stream().map(vertex -> vertex.scale(scale)).toList(),
            template.edges(), template.faces());
    }
}
