/*
 * Turns the connection agent into one for a service that registers with the broker. The setup
 * payload carries the service name, a token credential and this instance's id, and outgoing cloud
 * events take their source from the same service and id. The credential is a JWT signed by the
 * JWTAuth instance bound under BrokerAuth, with the service as subject and a five-minute expiry.
 * It is built again each time the setup Mono is subscribed.
 */
package com.gitee.cyleno.rsocket.agent

import com.gitee.cyleno.core.J
import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.rsocket.BrokerAuth
import com.gitee.cyleno.rsocket.IBrokerServiceAgent
import com.gitee.cyleno.rsocket.broker.SetupRequest
import com.gitee.cyleno.rsocket.service.GetBrokerServiceResponse
import com.gitee.cyleno.rsocket.service.ListBrokerServiceRequest
import io.cloudevents.core.builder.CloudEventBuilder
import io.rsocket.Payload
import io.rsocket.RSocket
import io.vertx.ext.auth.authentication.Credentials
import io.vertx.ext.auth.authentication.TokenCredentials
import io.vertx.ext.auth.jwt.JWTAuth
import io.vertx.kotlin.core.json.jsonObjectOf
import io.vertx.kotlin.ext.auth.jwtOptionsOf
import java.net.URI
import kotlinx.coroutines.reactor.mono
import reactor.core.publisher.Mono

abstract class BrokerServiceAgent : BrokerClientAgent(), IBrokerServiceAgent {
    /**
     * Fixed for the agent's lifetime, so the setup request and every event source name the same
     * instance.
     */
    protected open val id = J.objectId()
    protected abstract val service: String
    override suspend fun cloudEventBuilder(): CloudEventBuilder {
        // Each event gets its own id, while the source stays "service:id", for example
        // "orders:<id>" for a service named orders.
        return CloudEventBuilder.v1().withId(J.objectId())
            .withSource(URI("$service:$id"))
    }

    override fun serviceRSocket(serviceRSocket: RSocket) {
        // Replaces the socket that accept() hands to the broker, so it applies to connections
        // accepted after this call.
        this.serviceRSocket = serviceRSocket
    }

    /**
     * The request argument is ignored and the call goes to the parameterless overload.
     */
    override suspend fun listBrokerService(request: ListBrokerServiceRequest): Collection<GetBrokerServiceResponse> =
        listBrokerService()

    override fun buildSetupRequest(): Mono<Payload> = mono { SetupRequest.service(service, buildCredentials(), id) }
    override suspend fun buildCredentials(): Credentials = TokenCredentials(Jguice.getInstance(JWTAuth::class.java, BrokerAuth::class.java)
        .generateToken(jsonObjectOf("sub" to service), jwtOptionsOf(expiresInMinutes = 5)))
}
