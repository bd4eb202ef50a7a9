/*
 * Client-side broker agent that authenticates with a short-lived JWT and checks liveness with a
 * request-response ping.
 */
package com.gitee.cyleno.rsocket.agent

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.rsocket.BrokerAuth
import com.gitee.cyleno.rsocket.IBrokerAgent
import com.gitee.cyleno.rsocket.kotlinx.buffer
import com.gitee.cyleno.rsocket.kotlinx.payload
import com.gitee.cyleno.rsocket.service.PingRequest
import io.vertx.ext.auth.authentication.Credentials
import io.vertx.ext.auth.authentication.TokenCredentials
import io.vertx.ext.auth.jwt.JWTAuth
import io.vertx.kotlin.core.json.jsonObjectOf
import io.vertx.kotlin.ext.auth.jwtOptionsOf
import java.nio.charset.StandardCharsets

open class BrokerClientAgent : RSocketAgent(), IBrokerAgent {
    /**
     * Signs a new token on every call, with subject client and a five-minute expiry, using the
     * JWTAuth bound under the BrokerAuth qualifier.
     */
    override suspend fun buildCredentials(): Credentials? = Jguice.getInstance(JWTAuth::class.java, BrokerAuth::class.java)
        .generateToken(
            jsonObjectOf("sub" to "client"),
            jwtOptionsOf(expiresInMinutes = 5)
        )
        .let { TokenCredentials(it) }

    /**
     * True only when the UTF-8 response body is exactly Pong. Errors from requestResponse
     * propagate instead of yielding false.
     */
    override suspend fun ping(route: String) = "Pong" == requestResponse {
        PingRequest.cloudEvent("client")
            .payload(route)
    }.buffer().toString(StandardCharsets.UTF_8)

}
