/*
 * Reads KeyValuePair's key as value1 and its value as value2, and adds no state of its own.
 */
package com.evvemex.util;

/**
 * An immutable pair of values: a KeyValuePair read as first and second value.
 */
public class Tuple2<T1, T2> extends KeyValuePair<T1, T2> {

    public Tuple2(T1 value1, T2 value2) {
        super(value1, value2);
    }

    public T1 getValue1() {
        return getKey();
    }

    public T2 getValue2() {
        return getValue();
    }
}
