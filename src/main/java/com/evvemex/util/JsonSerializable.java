/*
 * Field annotation retained at runtime, so reflection can find it on fields while the program
 * runs.
 */
package com.evvemex.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
/**
 * 定义当前注解的变量可以序列号与反序列化表达式树
 */
public @interface JsonSerializable {
}
