/*
 * Stand-in for the RSocket broker, which cannot be had here: a small in-process server on loopback
 * for the example and the tests. It checks each setup's token, registers service instances and
 * routes each request by its first routing tag, passing each metadata push on to every service instance;
 * it is compiled with the tests, never into the jar.
 */
package com.gitee.cyleno.rsocket.broker

import com.fasterxml.jackson.module.kotlin.readValue
import com.gitee.cyleno.core.MAPPER
import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.rsocket.BROKER_PORT
import com.gitee.cyleno.rsocket.BROKER_ROUTE
import com.gitee.cyleno.rsocket.BrokerAuth
import com.gitee.cyleno.rsocket.CLOUD_EVENT_TYPE_ERROR
import com.gitee.cyleno.rsocket.kotlinx.metadataPayload
import com.gitee.cyleno.rsocket.kotlinx.route
import com.gitee.cyleno.rsocket.service.GetBrokerServiceRequest
import com.gitee.cyleno.rsocket.service.GetBrokerServiceResponse
import com.gitee.cyleno.rsocket.verticle.CloudEventHandler
import io.cloudevents.CloudEvent
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.core.RSocketServer
import io.rsocket.transport.netty.server.CloseableChannel
import io.rsocket.transport.netty.server.TcpServerTransport
import io.rsocket.util.DefaultPayload
import io.vertx.core.json.JsonObject
import io.vertx.ext.auth.authentication.TokenCredentials
import io.vertx.ext.auth.jwt.JWTAuth
import io.vertx.kotlin.coroutines.coAwait
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.reactor.awaitSingleOrNull
import kotlinx.coroutines.reactor.mono
import org.reactivestreams.Publisher
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

class BrokerStub(private val port: Int = BROKER_PORT) {
    /** service name -> instance id -> the instance's socket */
    private val instances = ConcurrentHashMap<String, MutableMap<String, RSocket>>()
    private val connections = ConcurrentHashMap.newKeySet<RSocket>()
    private var server: CloseableChannel? = null

    /** Answers the requests routed to the broker itself. */
    private val brokerHandler = object : CloudEventHandler {
        override suspend fun requestResponse(event: CloudEvent): Payload = when (event.type) {
            "ce:rsocket:GetBrokerServiceRequest" -> service(MAPPER.readValue<GetBrokerServiceRequest>(event.data!!.toBytes()).service)
            "ce:rsocket:ListBrokerServiceRequest" -> instances.keys.map(::service)
            else -> throw CLOUD_EVENT_TYPE_ERROR
        }.let { DefaultPayload.create(MAPPER.writeValueAsBytes(it)) }

        override suspend fun metadataPush(event: CloudEvent) =
            instances.values.flatMap { it.values }.forEach { it.metadataPush(event.metadataPayload()).awaitSingleOrNull() }
    }

    private fun service(name: String) = GetBrokerServiceResponse(name, instances[name]?.keys?.toList() ?: listOf())

    private fun target(payload: Payload): Mono<RSocket> = Mono.fromCallable {
        val route = payload.route()
        if (route == BROKER_ROUTE) brokerHandler
        else instances[route]?.values?.firstOrNull() ?: throw IllegalStateException("no instance of service $route")
    }

    private val router = object : RSocket {
        override fun fireAndForget(payload: Payload) = target(payload).flatMap { it.fireAndForget(payload) }
        override fun requestResponse(payload: Payload) = target(payload).flatMap { it.requestResponse(payload) }
        override fun requestStream(payload: Payload) = target(payload).flatMapMany { it.requestStream(payload) }
        override fun metadataPush(payload: Payload) = brokerHandler.metadataPush(payload)
        override fun requestChannel(payloads: Publisher<Payload>): Flux<Payload> =
            Flux.from(payloads).switchOnFirst { first, all -> target(first.get()!!).flatMapMany { it.requestChannel(all) } }
    }

    /** Refuses the setup unless its token verifies; a service setup registers its instance until its socket closes. */
    private fun accept(setup: ConnectionSetupPayload, socket: RSocket): Mono<RSocket> = mono {
        val request = JsonObject(setup.dataUtf8)
        Jguice.getInstance(JWTAuth::class.java, BrokerAuth::class.java)
            .authenticate(TokenCredentials(request.getJsonObject("credentials"))).coAwait()
        val service = request.getString("service")
        val id = request.getString("id")
        connections += socket
        if (service != null) instances.computeIfAbsent(service) { ConcurrentHashMap() }[id] = socket
        socket.onClose().doFinally {
            connections -= socket
            if (service != null) instances[service]?.remove(id)
        }.subscribe()
        router
    }

    fun start(): BrokerStub = apply {
        server = RSocketServer.create { setup, socket -> accept(setup, socket) }
            .bind(TcpServerTransport.create("localhost", port))
            .block()
    }

    /** Closes the open connections with the server; start() binds the same port again. */
    fun stop() {
        server?.dispose()
        server?.onClose()?.block()
        connections.forEach { it.dispose() }
    }
}
