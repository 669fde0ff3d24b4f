/*
 * Exercises PermissionDetail's SDK conditions and PermissionConfig's mapping between function
 * names, request codes, permission lists and granted flags, at Robolectric's SDK level. A detail
 * keeps its permissions, with duplicates dropped, when its conditions hold. A config numbers its
 * surviving items from 3000 in steps of 256 and their functions by position, and union merges
 * configs by shared function.
 */
package com.evvemex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric for Build.VERSION.SDK_INT (35 here). */
@RunWith(RobolectricTestRunner.class)
public class PermissionConfigTest {
    private static final List<String> AB = Arrays.asList("A", "B", "A");
    private static final List<String> NONE = Collections.emptyList();

    /**
     * Builds a two-condition detail over AB so that the AND or OR joining of its conditions can be
     * checked.
     */
    private static List<String> on(CompareMode mode1, int sdk1, CompareMode mode2, int sdk2, boolean isAnd) {
        return new PermissionDetail(mode1, sdk1, mode2, sdk2, isAnd, AB).getPermissions();
    }

    @Test
    public void detailsApplyBySdk() {
        int sdk = Build.VERSION.SDK_INT;
        assertEquals(Arrays.asList("A", "B"), new PermissionDetail(AB).getPermissions());
        assertEquals(2, new PermissionDetail(CompareMode.GTE, sdk, AB).getPermissions().size());
        assertEquals(2, new PermissionDetail(CompareMode.EQ, sdk, AB).getPermissions().size());
        assertEquals(NONE, new PermissionDetail(CompareMode.GT, sdk, AB).getPermissions());
        assertEquals(NONE, new PermissionDetail(CompareMode.LT, sdk, AB).getPermissions());
        // a group without an SDK takes no part
        assertEquals(2, new PermissionDetail(CompareMode.LT, 0, AB).getPermissions().size());
        // GTE 26 holds at 35 but LT 35 fails, so AND yields nothing while OR yields A and B; a
        // NONE condition does not make an OR pass.
        assertEquals(NONE, on(CompareMode.GTE, 26, CompareMode.LT, sdk, true));
        assertEquals(2, on(CompareMode.GTE, 26, CompareMode.LT, sdk, false).size());
        assertEquals(NONE, on(CompareMode.NONE, 26, CompareMode.GT, sdk, false));
    }

    @Test
    public void requestCodesGrantsAndUnion() {
        int sdk = Build.VERSION.SDK_INT;
        PermissionItem camera = new PermissionItem(Arrays.asList("take", "pick", "take"),
                new PermissionDetail(CompareMode.LT, sdk, Arrays.asList("X")), new PermissionDetail(Arrays.asList("C")));
        // Its only detail fails on this SDK, so the item is left out and location takes the second
        // slot: 3000 + 256 = 3256, while "gone" gets -1.
        PermissionItem dropped = new PermissionItem("gone", new PermissionDetail(CompareMode.LT, sdk, Arrays.asList("X")));
        PermissionItem location = new PermissionItem("track", new PermissionDetail(Arrays.asList("L1", "L2")));
        PermissionConfig config = new PermissionConfig(camera, dropped, location);

        assertEquals(3001, config.getRequestCode("pick"));
        assertEquals(3256, config.getRequestCode("track"));
        assertEquals(-1, config.getRequestCode("gone"));
        assertEquals(-1, config.getRequestCode(null));
        assertEquals("track", config.getRequestFunc(3256));
        // Camera's duplicate "take" collapses, which leaves codes 3000 and 3001 only, and 2999
        // lies below the range.
        assertNull(config.getRequestFunc(3002));
        assertNull(config.getRequestFunc(2999));
        assertArrayEquals(new String[]{"L1", "L2"}, config.getRequestPermissions(3256));
        assertNull(config.getRequestPermissions(3257));
        assertArrayEquals(new String[]{"C"}, config.getRequestPermissions("take"));
        // A function whose item was left out gives an empty array, but a null function gives null.
        assertEquals(0, config.getRequestPermissions("gone").length);
        assertNull(config.getRequestPermissions((String) null));

        assertFalse(config.isGranted("pick"));
        // Granting is per item: marking 3000 also covers "pick", while location stays ungranted
        // until it is marked by name.
        config.setGranted(3000);
        assertTrue(config.isGranted("pick"));
        assertTrue(config.isGranted(3001));
        assertFalse(config.isGranted("track"));
        config.setGranted("track");
        assertTrue(config.isGranted(3256));

        // an item sharing a func takes the other's funcs and permissions once; new ones go after, codes stay
        PermissionConfig extra = new PermissionConfig(new PermissionItem(Arrays.asList("pick", "snap"), new PermissionDetail(Arrays.asList("C", "S"))),
                new PermissionItem("scan", new PermissionDetail(Arrays.asList("B"))));
        PermissionConfig all = PermissionConfig.union(config, extra);
        assertArrayEquals(new String[]{"C", "S"}, all.getRequestPermissions("take"));
        assertEquals(3002, all.getRequestCode("snap"));
        assertEquals(3256, all.getRequestCode("track"));
        assertEquals(3512, all.getRequestCode("scan"));
        assertArrayEquals(new String[]{"B"}, all.getRequestPermissions(3512));
        assertEquals(-1, PermissionConfig.union().getRequestCode("take"));
    }
}
