package com.mivenex.map;

import android.view.View;

import com.amap.api.maps.MapView;
import com.mivenex.Utils.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Coordinate conversion and distance with known results, and the map backend chosen by type.
 */
@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest
{
    @Test
    public void marsOffsetGivesKnownPositions()
    {
        // WGS-84 to GCJ-02, published pairs for Beijing
        double[] g = MapUtils.transform2Mars(39.90445824169115, 116.21444326466906);
        // This is checked to 1e-9 against the published pair.
        assertEquals(39.90569596220289, g[0], 1e-9);
        assertEquals(116.22051284252636, g[1], 1e-9);
        g = MapUtils.transform2Mars(39.90105, 116.42079);
        // This pair is known to five decimals, hence the 1e-5 tolerance.
        assertEquals(39.90245, g[0], 1e-5);
        assertEquals(116.42703, g[1], 1e-5);
        MapUtils.LatLng gd = MapUtils.gdMars(39.90105, 116.42079);
        // The gdMars of MapUtils and of UtilsGaode must equal transform2Mars exactly (delta 0).
        assertEquals(g[0], gd.latitude, 0);
        assertEquals(g[1], gd.longitude, 0);
        com.amap.api.maps.model.LatLng ag = UtilsGaode.gdMars(39.90105, 116.42079);
        assertEquals(g[0], ag.latitude, 0);
        assertEquals(g[1], ag.longitude, 0);

        // outside China nothing moves: Paris, and just past each edge of the box
        assertArrayEquals(new double[]{48.8566, 2.3522}, MapUtils.transform2Mars(48.8566, 2.3522), 0);
        assertTrue(MapUtils.outOfChina(30, 72.0));
        assertTrue(MapUtils.outOfChina(30, 137.9));
        assertTrue(MapUtils.outOfChina(0.8, 110));
        assertTrue(MapUtils.outOfChina(55.9, 110));
        assertFalse(MapUtils.outOfChina(30, 110));

        // a map position goes back to the device position within a metre or so
        com.amap.api.maps.model.LatLng back = UtilsGaode.gdGPS(g[0], g[1]);
        // 2e-5 degrees of latitude is about 111 km x 2e-5, roughly 2.2 m.
        assertEquals(39.90105, back.latitude, 2e-5);
        assertEquals(116.42079, back.longitude, 2e-5);

        // BD-09 is GCJ-02 with Baidu's offset: taking that offset off gives GCJ-02 again
        double[] bd = MapUtils.bdMars(39.90105, 116.42079);
        // These are the inverse BD-09 steps: remove the 0.0065 and 0.006 shifts, then undo the
        // radius and angle terms.
        double x = bd[1] - 0.0065;
        double y = bd[0] - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        assertEquals(g[0], z * Math.sin(theta), 1e-6);
        assertEquals(g[1], z * Math.cos(theta), 1e-6);
    }

    @Test
    public void distanceIsAlongTheGreatCircleInMetres()
    {
        // one degree on the equator, 6378137 m earth radius
        assertEquals(111319.49, MapUtils.getDistance(0, 0, 0, 1), 0.01);
        assertEquals(111319.49, MapUtils.getDistance(0, 0, 1, 0), 0.01);
        // equator to pole is a quarter of the circle
        assertEquals(10018754.17, MapUtils.getDistance(0, 30, 90, 30), 0.01);
        assertEquals(0, MapUtils.getDistance(39.9, 116.4, 39.9, 116.4), 0);
        double d = MapUtils.getDistance(39.90105, 116.42079, 31.2304, 121.4737);
        // Swapping the two ends gives the same distance.
        assertEquals(d, MapUtils.getDistance(31.2304, 121.4737, 39.90105, 116.42079), 1e-6);
        // Beijing to Shanghai is about 1070 km
        assertEquals(1067000, d, 5000);
    }

    @Test
    public void theAppsMapBackendServesUnknownTypes()
    {
        // the app registers the AMap backend first, so it is the default
        assertEquals("gaode", MapUtils.maptype());
        View view = new MapView(RuntimeEnvironment.getApplication());
        // An unknown type falls back to the default backend. getMap returns the view passed in.
        IMap map = MapUtils.getMapView(new TreeNode(), "nosuchmap", view);
        assertTrue(map instanceof GaodeMapImp);
        assertSame(view, map.getMap());
        IMap map2 = MapUtils.getMapView(new TreeNode(), "gaode", view);
        // Each call builds a new backend, even for the same view.
        assertTrue(map2 != map);
    }
}
