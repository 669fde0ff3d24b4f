/*
 * Holds a key and a value set in the constructor, and with no setters both stay fixed.
 */
package com.evvemex.util;

/**
 * 键值对
 */
public class KeyValuePair<T1,T2> {
    private T1 _key;
    private T2 _value;
    public KeyValuePair(T1 key,T2 value){
        _key = key;
        _value = value;
    }

    public T1 getKey(){
        return _key;
    }

    public T2 getValue(){
        return _value;
    }
}
