/*
 * Runs the whole stack in one process: it binds the broker's JWT auth, starts the broker stub and
 * deploys the echo service verticle. A client agent then pings echo, echoes each command-line
 * argument, queries the broker's service lists and sends one request through the Vert.x extension.
 * The auth binding must come first, because the broker looks it up on every connection setup.
 */
package com.gitee.cyleno.example

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.rsocket.BrokerAuth
import com.gitee.cyleno.rsocket.agent.BrokerClientAgent
import com.gitee.cyleno.rsocket.agent.BrokerServiceAgent
import com.gitee.cyleno.rsocket.broker.BrokerStub
import com.gitee.cyleno.rsocket.kotlinx.buffer
import com.gitee.cyleno.rsocket.kotlinx.payload
import com.gitee.cyleno.rsocket.kotlinx.requestResponse
import com.gitee.cyleno.rsocket.kotlinx.rSocketAgent
import com.gitee.cyleno.rsocket.verticle.BrokerServiceVerticle
import com.google.inject.AbstractModule
import io.cloudevents.CloudEvent
import io.rsocket.Payload
import io.rsocket.util.DefaultPayload
import io.vertx.core.Vertx
import io.vertx.core.buffer.Buffer
import io.vertx.ext.auth.jwt.JWTAuth
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.kotlin.ext.auth.jwt.jwtAuthOptionsOf
import io.vertx.kotlin.ext.auth.pubSecKeyOptionsOf
import kotlin.system.exitProcess
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.runBlocking

/**
 * Binds the broker's JWTAuth, an HS256 key, as the application does before any agent runs.
 */
fun bindBrokerAuth(vertx: Vertx) = Jguice.init(object : AbstractModule() {
    // Jguice.init stores a new injector, so calling bindBrokerAuth again replaces the previous
    // binding.
    override fun configure() {
        val options = jwtAuthOptionsOf(pubSecKeys = listOf(pubSecKeyOptionsOf(algorithm = "HS256", buffer = Buffer.buffer("example secret"))))
        bind(JWTAuth::class.java).annotatedWith(BrokerAuth::class.java).toInstance(JWTAuth.create(vertx, options))
    }
})

class EchoServiceAgent : BrokerServiceAgent() {
    override val service = "echo"
    // Widens the inherited id to public so callers can compare it with the ids the broker reports.
    public override val id: String get() = super.id
}

/**
 * The "echo" service: answers each request with the event's data.
 */
open class EchoVerticle : BrokerServiceVerticle() {
    public override val serviceAgent = EchoServiceAgent()

    /**
     * The reply carries only the data bytes; an event without data makes the !! throw a
     * NullPointerException.
     */
    override suspend fun requestResponse(event: CloudEvent): Payload = DefaultPayload.create(event.data!!.toBytes())
}

fun main(args: Array<String>): Unit = runBlocking {
    val vertx = Vertx.vertx()
    // Must run before the broker takes any setup, or its lookup of JWTAuth reaches an injector
    // that was never initialized.
    bindBrokerAuth(vertx)
    // start() blocks until the server is bound, so the connections made afterwards find it
    // listening.
    val broker = BrokerStub().start()
    vertx.deployVerticle(EchoVerticle()).coAwait()
    val client = BrokerClientAgent()
    println("ping echo: ${client.ping("echo")}")
    for (arg in args) {
        // Each argument travels as a text/plain event routed to echo, so the reply is the
        // argument's own bytes.
        val reply = client.requestResponse { withType("example").withData("text/plain", arg.toByteArray()).payload("echo") }
        println("echo: ${reply.buffer()}")
    }
    println("service: ${client.getBrokerService("echo")}")
    println("services: ${client.listBrokerService()}")
    // Hands the client to this Vert.x instance for the vertx.requestResponse extension used below.
    vertx.rSocketAgent(client)
    // mono defers building the event until the request subscribes to it.
    val reply = vertx.requestResponse(mono {
        client.cloudEventBuilder().withType("example").withData("text/plain", "from vertx".toByteArray()).payload("echo")
    })
    println("vertx echo: ${reply.buffer()}")
    // Shuts down in reverse order of setup, client first and broker last; exitProcess then ends
    // the JVM whatever threads are still running.
    client.dispose()
    vertx.close().coAwait()
    broker.stop()
    exitProcess(0)
}
