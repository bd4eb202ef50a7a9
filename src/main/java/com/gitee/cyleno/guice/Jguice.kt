package com.gitee.cyleno.guice

import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.Module

/**
 * Holds the application's Guice injector; the application hands its modules to [init] before any
 * agent asks for a binding.
 */
object Jguice {
    /**
     * Volatile so agents on other threads see the injector that init set.
     */
    @Volatile
    private lateinit var injector: Injector

    fun init(vararg modules: Module) {
        injector = Guice.createInjector(*modules)
    }

    /**
     * Throws UninitializedPropertyAccessException if init has not run yet.
     */
    fun <T> getInstance(type: Class<T>, qualifier: Class<out Annotation>): T = injector.getInstance(Key.get(type, qualifier))
}
