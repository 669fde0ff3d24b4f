package com.evvemex.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * 基础方法类
 */
public class ObjectUtils {
    /**
     * An empty immutable {@code Null} instance.
     */
    public static final Null NULL = new Null();

    /**
     * 判断 s1 与 s2 的值是否相等
     * @param s1 对象一
     * @param s2 对象二
     * @return
     */
    public static boolean equal(Object s1,Object s2){
        // Same reference, or both null, is true. Exactly one null is false. Otherwise the result
        // comes from s1.equals.
        boolean result=s1==s2;
        if(!result && s1!=null && s2!=null){
            if(s1!=null && s2!=null){
                result=s1.equals(s2);
            }
        }
        return result;
    }

    /**
     * 计算 Object 的 HashCode,Object 为 null ,则返回 0
     * @param obj
     * @return
     */
    public static int hashCode(Object obj){
        return obj == null ? 0 : obj.hashCode();
    }

    /**
     * Returns the same value as the {@link Object#toString} method
     * would return even if the given Object's class overrides toString.
     *
     * @param obj the Object to create a toString for, may be null
     * @return the default toString text, or <code>null</code> if
     *  <code>null</code> passed in
     */
    public static  String identityToString(Object obj){
        if (obj == null) {
            return null;
        }
        final StringBuffer buffer = new StringBuffer();
        // Uses identityHashCode, so overridden hashCode or toString do not affect the result,
        // which has the form ClassName@hex.
        buffer.append(obj.getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(obj)));
        return buffer.toString();
    }

    /**
     * 获取一个对象的 String 形式值,如果是 null,返回 ""
     *
     * @param obj
     * @return
     */
    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * 获取一个对象的 String 形式值
     *
     * @param obj
     * @param nullValue 当对象为 null 时默认返回的字符串
     * @return
     */
    public static String toString(Object obj, String nullValue) {
        return obj == null ? nullValue : obj.toString();
    }

    /**
     * 获取两个比较值 的最小值
     * @param c1
     * @param c2
     * @return
     */
    public static Object min(Comparable c1,Comparable c2){
        // If one argument is null the other is returned. Both null returns null.
        if(c1==null || c2==null){
            return c1==null?c2:c1;
        }
        // Ties return c1. For int results, ">= 1" is the same as "> 0".
        return c1.compareTo(c2)>=1?c2:c1;
    }

    /**
     * 获取两个比较值 的最大值
     * @param c1
     * @param c2
     * @return
     */
    public static Object max(Comparable c1,Comparable c2){
        if(c1==null || c2==null){
            return c1==null?c2:c1;
        }
        // Ties return c1, matching min.
        return c1.compareTo(c2)<0?c2:c1;
    }

    /**
     * 判断 source 是否包含 value
     * @param source
     * @param value
     * @return
     */
    public static boolean contains(Object source,Object value) {
        // A String checks for the value's text as a substring. A Map checks its values, not its
        // keys. Any unsupported type returns false.
        if (source == null) {
            return false;
        } else if (source instanceof String) {
            if(value==null){
                return false;
            }
            String string = (String) source;
            return string.contains(value.toString());
        } else if (source instanceof Collection) {
            Collection collection = (Collection) source;
            return collection.contains(value);
        } else if (source instanceof Map) {
            Map map = (Map) source;
            return map.values().contains(value);
        } else if (source instanceof Iterator) {
            // Iterators and enumerations are consumed up to the match and cannot be reused by the
            // caller.
            Iterator it = (Iterator) source;
            while (it.hasNext()) {
                Object element = it.next();
                if (equal(element,value)) {
                    return true;
                }
            }
        } else if (source instanceof Enumeration) {
            Enumeration e = (Enumeration) source;
            while (e.hasMoreElements()) {
                Object element = e.nextElement();
                if (equal(element,value)) {
                    return true;
                }
            }
        } else if (source.getClass().isArray()) {
            int length = Array.getLength(source);
            for (int i = 0; i < length; i++) {
                // Compares with equal, so a null element matches a null value.
                Object element = Array.get(source, i);
                if (equal(element,value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断对象是否为 null 或与 null 相等(equals(null) 为真)的值
     * @param obj
     * @return
     */
    public static boolean isNull(Object obj) {
        // Also true for sentinel objects whose equals(null) is true, such as org.json's
        // JSONObject.NULL.
        return obj == null || obj.equals(null);
    }

    /**
     * 判断对象是否不为 null 且不与 null 相等(equals(null) 为假)
     * @param obj
     * @return
     */
    public static boolean isNotNull(Object obj) {
        return obj != null && !obj.equals(null);
    }
    /**
     * obj 为 null 时返回 defaultValue,否则返回 obj
     * @param obj
     * @param defaultValue
     * @return
     */
    public static Object defaultIfNull(Object obj,Object defaultValue){
        return obj == null ? defaultValue : obj;
    }

    /**
     * Class which represents a serializable {@code Null} value.
     */
    public static class Null implements Serializable{
        /**
         * Singleton constructor.
         */
        Null() {
        }

        /**
         * Ensure singleton during serialization.
         *
         * @return the singleton instance
         */
        private Object readResolve() {
            return NULL;
        }

        /**
         * Generated serial version UID.
         */
        private static final long serialVersionUID = 7092611880189329093L;
    }
}
