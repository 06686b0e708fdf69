package com.zenvemex.iyc.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The perimeter test the map screen uses to refuse a place outside the jurisdiction.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void pointInPolygonOnAConcavePerimeter() {
        // A "U" opening to the north: two arms (lng 0-1 and 2-3) joined by a base (lat 0-1).
        double[] lats = {0, 3, 3, 1, 1, 3, 3, 0};
        double[] lngs = {0, 0, 1, 1, 2, 2, 3, 3};

        assertTrue(LocationService.pointInPolygon(8, lats, lngs, 0.5, 1.5));
        assertTrue(LocationService.pointInPolygon(8, lats, lngs, 2.5, 0.5));
        assertTrue(LocationService.pointInPolygon(8, lats, lngs, 2.5, 2.5));
        assertFalse(LocationService.pointInPolygon(8, lats, lngs, 2, 1.5));
        assertFalse(LocationService.pointInPolygon(8, lats, lngs, 4, 0.5));
        assertFalse(LocationService.pointInPolygon(8, lats, lngs, 0.5, -1));
    }
}
