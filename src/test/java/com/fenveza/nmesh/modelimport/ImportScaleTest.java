/*
 * Checks ImportScale: it normalizes a scale into the range 0.01 to 10 in hundredths, maps it to
 * and from a 0-to-1 slider, and applies it to a template's vertices.
 */
package com.fenveza.nmesh.modelimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenveza.nmesh.mesh.MeshTemplateData;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

final class ImportScaleTest {
    @Test
    void normalizeClampsRoundsToHundredthsAndFallsBackToDefault() {
        // Values below the floor clamp up to 0.01 rather than rounding to zero, and so do negative
        // ones.
        assertEquals(0.01D, ImportScale.normalize(0.004D));
        assertEquals(0.01D, ImportScale.normalize(-3.0D));
        // Rounding goes to the nearest hundredth, so 1.236 goes up to 1.24 while 1.234 goes down
        // to 1.23.
        assertEquals(1.24D, ImportScale.normalize(1.236D));
        assertEquals(1.23D, ImportScale.normalize(1.234D));
        assertEquals(10.0D, ImportScale.normalize(12.5D));
        // Non-finite input falls back to the 1.0 default, and infinity does not clamp to 10.
        assertEquals(1.0D, ImportScale.normalize(Double.NaN));
        assertEquals(1.0D, ImportScale.normalize(Double.POSITIVE_INFINITY));
    }

    @Test
    void sliderMapsItsEndsAndMidpointBothWays() {
        assertEquals(0.01D, ImportScale.fromSlider(0.0D));
        assertEquals(0.01D, ImportScale.fromSlider(-0.5D));
        assertEquals(5.01D, ImportScale.fromSlider(0.5D));
        assertEquals(10.0D, ImportScale.fromSlider(1.0D));
        assertEquals(10.0D, ImportScale.fromSlider(1.5D));
        // toSlider clamps as well: 0.001 gives 0 and 40 gives 1.
        assertEquals(0.0D, ImportScale.toSlider(0.001D));
        assertEquals(1.0D, ImportScale.toSlider(40.0D));
        assertEquals(0.5D, ImportScale.toSlider(5.01D), 1.0e-3D);
        // A scale with two decimals must come back exactly after a trip through the slider.
        assertEquals(3.47D, ImportScale.fromSlider(ImportScale.toSlider(3.47D)));
    }

    @Test
    void applyKeepsTheTemplateAtDefaultScaleAndScalesVerticesOtherwise() {
        MeshTemplateData template = MeshTemplateData.imported("Box",
            List.of(new Vec3(1, 2, -3), new Vec3(0.5, 0, 4)), List.of(), List.of());

        // At an effective scale of 1.0 the same instance comes back. 1.004 rounds to 1.0 and NaN
        // falls back to it, so both take that shortcut.
        assertSame(template, ImportScale.apply(template, 1.0D));
        assertSame(template, ImportScale.apply(template, 1.004D));
        assertSame(template, ImportScale.apply(template, Double.NaN));
        MeshTemplateData scaled = ImportScale.apply(template, 2.5D);
        // Each coordinate is multiplied by 2.5, so (1, 2, -3) becomes (2.5, 5, -7.5). The source
        // name is kept.
        assertEquals(List.of(new Vec3(2.5, 5, -7.5), new Vec3(1.25, 0, 10)), scaled.relativeVertices());
        assertEquals("Box", scaled.sourceName());
    }
}
