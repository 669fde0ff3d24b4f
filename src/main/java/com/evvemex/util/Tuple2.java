package com.evvemex.util;

/**
 * An immutable pair of values.
 */
public class Tuple2<T1, T2> {
    private final T1 _value1;
    private final T2 _value2;

    public Tuple2(T1 value1, T2 value2) {
        _value1 = value1;
        _value2 = value2;
    }

    public T1 getValue1() {
        return _value1;
    }

    public T2 getValue2() {
        return _value2;
    }
}
