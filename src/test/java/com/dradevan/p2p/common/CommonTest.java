/*
 * Checks three helpers of the common package: how Version.matches treats each part and the beta
 * flag, and how Version prints; how BiDirectionalMap keeps its value-to-keys lookup in step
 * through put, remove, putAll and clear; and how Wrapper tells an empty wrapper from one holding a
 * value.
 */
package com.dradevan.p2p.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The common helpers the client and the relay rest on.
 */
class CommonTest {

    @Test
    void versionMatchesAlwaysComparingTheBetaFlag() {
        var release = new Version(1, 2, 0, false);
        // With the flags (true, true, false), 1.2.0 matches 1.2.5 but not 1.3.0 or 2.2.0. Setting
        // the last flag to true makes the 1.2.5 case fail, so that flag decides whether the bugfix
        // part is compared.
        assertTrue(release.matches(new Version(1, 2, 5, false), true, true, false));
        assertFalse(release.matches(new Version(1, 3, 0, false), true, true, false));
        assertFalse(release.matches(new Version(2, 2, 0, false), true, true, false));
        assertFalse(release.matches(new Version(1, 2, 5, false), true, true, true));
        // Even with all three flags false, a release and a beta of the same numbers do not match.
        assertFalse(release.matches(new Version(1, 2, 0, true), false, false, false));
        assertEquals("1.3.1", new Version(1, 3, 1, false).toString());
        assertEquals("beta1.3.1", new Version(1, 3, 1, true).toString());
    }

    @Test
    void biDirectionalMapKeepsReverseLookupInStep() {
        var map = new BiDirectionalMap<String, Integer>();
        map.put("a", 1);
        map.put("b", 1);
        map.put("a", 1);
        // Putting "a" again moves it behind "b", so the keys come back in the order of their
        // latest put.
        assertEquals(List.of("b", "a"), map.getKeysWithValue(1));
        map.put("a", 2);
        // Changing the value of "a" removes it from the keys listed for its old value.
        assertEquals(List.of("b"), map.getKeysWithValue(1));
        assertEquals(List.of("a"), map.getKeysWithValue(2));
        map.remove("b");
        assertFalse(map.containsValue(1));
        // Once no key holds a value, the lookup for it gives an empty list, not null.
        assertEquals(List.of(), map.getKeysWithValue(1));
        map.putAll(Map.of("c", 2));
        assertEquals(List.of("a", "c"), map.getKeysWithValue(2));
        map.clear();
        assertFalse(map.containsValue(2));
        assertEquals(List.of(), map.getKeysWithValue(2));
    }

    @Test
    void wrapperComparesOnlyAHeldValue() {
        var empty = new Wrapper<String>();
        assertTrue(empty.isEmpty());
        assertFalse(empty.hasValue());
        // An empty wrapper does not count as holding null.
        assertFalse(empty.valueEquals(null));
        var full = new Wrapper<>("x");
        assertTrue(full.hasValue());
        assertTrue(full.valueEquals("x"));
        assertFalse(full.valueEquals("y"));
    }

}
