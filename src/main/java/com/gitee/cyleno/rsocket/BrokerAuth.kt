/*
 * Runtime-retained injection qualifier, used to select the broker's authentication binding.
 */
package com.gitee.cyleno.rsocket

import jakarta.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class BrokerAuth
