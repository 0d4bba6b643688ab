package com.dradevan.p2p.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map which allows search mapped values an get they keys of the values if there are any
 *
 * @param <Key> Type of keys
 * @param <Value> Type of values
 */
public class BiDirectionalMap<Key, Value> extends HashMap<Key, Value> {

    // Variables

    /** Reverse map linking values to their respective keys */
    private final HashMap<Value, List<Key>> reverseMap = new HashMap<>();

    // Override

    @Override
    public boolean containsValue(Object value) {
        // Answers from the reverse map, which only keeps values that still have at least one key,
        // so this is a hash lookup instead of a scan.
        return this.reverseMap.containsKey(value);
    }

    /**
     * The old link is dropped before the new one is added, so re-putting a key never lists it
     * twice under any value.
     */
    @Override
    public Value put(Key key, Value value) {
        // Drop the link from a previously mapped value of this key
        if (this.containsKey(key))
            this.unlinkKey(key, this.get(key));
        if (!this.reverseMap.containsKey(value))
            this.reverseMap.put(value, new ArrayList<>());
        this.reverseMap.get(value).add(key);

        return super.put(key, value);
    }

    @Override
    public Value remove(Object key) {
        Value value = this.get(key);
        if (value != null && this.reverseMap.containsKey(value)) {
            this.unlinkKey(key, value);
        }

        return super.remove(key);
    }

    @Override
    public void putAll(Map<? extends Key, ? extends Value> map) {
        // Each entry goes through put so the reverse map stays in step; HashMap's own putAll would
        // not call put.
        map.forEach(this::put);
    }

    @Override
    public void clear() {
        this.reverseMap.clear();
        super.clear();
    }

    /**
     * Returns the keys with the given value
     *
     * @param value Value where the keys have to be
     *
     * @return List of the keys with the value
     */
    public List<Key> getKeysWithValue(Value value) {
        if (!this.reverseMap.containsKey(value))
            return new ArrayList<>();

        // Returns a copy, so callers cannot change the reverse map; an unmapped value gives an
        // empty list, never null.
        return new ArrayList<>(this.reverseMap.get(value));
    }

    /**
     * Removes the key from the reverse entry of the value and drops the entry once no key is left
     *
     * @param key Key to unlink
     * @param value Value the key is mapped to
     */
    private void unlinkKey(Object key, Value value) {
        List<Key> keys = this.reverseMap.get(value);
        if (keys == null)
            return;
        keys.remove(key);
        if (keys.isEmpty())
            this.reverseMap.remove(value);
    }

}
