package com.gitee.cyleno.rsocket.broker

import com.gitee.cyleno.rsocket.kotlinx.payload
import io.rsocket.Payload
import io.vertx.ext.auth.authentication.Credentials
import io.vertx.kotlin.core.json.jsonObjectOf

/**
 * The setup payload: a JSON object with the credentials for the broker to check and, for a
 * service, its name and instance id for the broker to register.
 */
object SetupRequest {
    /**
     * There is no service key, so nothing is registered for a client; credentials may be null.
     */
    fun client(credentials: Credentials?): Payload = jsonObjectOf("credentials" to credentials?.toJson()).payload()

    /**
     * The id keeps apart instances that share one service name.
     */
    fun service(service: String, credentials: Credentials, id: String): Payload =
        jsonObjectOf("credentials" to credentials.toJson(), "service" to service, "id" to id).payload()
}
