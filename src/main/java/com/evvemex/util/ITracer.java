package com.evvemex.util;

/**
 * 跟踪器接口
 */
public interface ITracer {
    /**
     * 追加显示数据
     * @param value 字符串
     */
    void trace(String value);
}
