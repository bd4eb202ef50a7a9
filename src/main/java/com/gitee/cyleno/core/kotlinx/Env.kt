package com.gitee.cyleno.core.kotlinx

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the setting [key] as a JVM system property, else as an environment variable, else [default].
 */
class IxtfEnvString(private val key: String, private val default: String) : ReadOnlyProperty<Any?, String> {
    /**
     * Read on every access, so a later System.setProperty takes effect on the next read.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        System.getProperty(key) ?: System.getenv(key) ?: default
}

class IxtfEnvInt(key: String, default: Int) : ReadOnlyProperty<Any?, Int> {
    private val setting = IxtfEnvString(key, default.toString())

    /**
     * A non-integer value throws NumberFormatException on every read; the default covers only an
     * unset key.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Int = setting.getValue(thisRef, property).toInt()
}
