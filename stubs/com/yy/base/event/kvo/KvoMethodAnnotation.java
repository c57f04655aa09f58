// Replacement: KVO observer annotation, small working version written for this module.
package com.yy.base.event.kvo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a KvoBinder target method taking one KvoEventIntent. thread 1 = main thread, other = caller's thread. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KvoMethodAnnotation {
    Class<?> sourceClass();

    String name();

    int thread() default 1;
}
