package com.yy.hiyo.voice.base.bean

/** Marks a String holding a watch code-rate (definition) name; "" means the default line. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class WatchCodeRateDefine
