/*
 * Holds the broker defaults: the route name, a host and port taken through delegated properties
 * keyed broker.host and broker.port (falling back to localhost and 39998), and shared exception
 * instances.
 */
package com.gitee.cyleno.rsocket

import com.gitee.cyleno.core.kotlinx.IxtfEnvInt
import com.gitee.cyleno.core.kotlinx.IxtfEnvString

const val BROKER_ROUTE = "broker"

val BROKER_HOST by IxtfEnvString("broker.host", "localhost")

val BROKER_PORT by IxtfEnvInt("broker.port", 39998)

val DISCONNECTED_ERROR = RuntimeException("DISCONNECTED_ERROR")

val CLOUD_EVENT_TYPE_ERROR = RuntimeException("CLOUD_EVENT_TYPE_ERROR")
