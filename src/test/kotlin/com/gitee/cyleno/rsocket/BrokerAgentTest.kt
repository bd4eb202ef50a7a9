/*
 * Integration tests that run client agents against the in-process broker stub and a recording echo
 * verticle on loopback. One Vert.x instance, broker, echo service and shared client live for the
 * whole class and are set up and torn down once. Each test must therefore leave the broker running
 * and drain from the echo's channel exactly the events it caused. Tests that watch connection
 * states build their own agents with a status-recording hook.
 */
package com.gitee.cyleno.rsocket

import com.gitee.cyleno.example.EchoVerticle
import com.gitee.cyleno.example.bindBrokerAuth
import com.gitee.cyleno.rsocket.agent.BrokerClientAgent
import com.gitee.cyleno.rsocket.broker.BrokerStub
import com.gitee.cyleno.rsocket.kotlinx.buffer
import com.gitee.cyleno.rsocket.kotlinx.fireAndForget
import com.gitee.cyleno.rsocket.kotlinx.payload
import com.gitee.cyleno.rsocket.kotlinx.rSocketAgent
import com.gitee.cyleno.rsocket.kotlinx.requestResponse
import com.gitee.cyleno.rsocket.service.ListBrokerServiceRequest
import io.cloudevents.CloudEvent
import io.cloudevents.core.builder.CloudEventBuilder
import io.rsocket.Payload
import io.rsocket.util.DefaultPayload
import io.vertx.core.Vertx
import io.vertx.ext.auth.authentication.TokenCredentials
import io.vertx.kotlin.coroutines.coAwait
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.reactor.mono
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import reactor.util.retry.Retry

/** The echo service, also recording what reaches its hooks. */
class RecordingEchoVerticle : EchoVerticle() {
    /**
     * Unlimited capacity means send never suspends the hooks; tests receive in arrival order, and
     * an event left unread would be taken by the next test's receive.
     */
    val received = Channel<CloudEvent>(Channel.UNLIMITED)
    /**
     * Filled by requestResponse and read by tests only after their calls have returned.
     */
    val requests = mutableListOf<CloudEvent>()

    /**
     * Fire-and-forget events and metadata pushes feed the same channel, so a test awaits each one
     * right after sending it.
     */
    override suspend fun fireAndForget(event: CloudEvent) = received.send(event)
    override suspend fun metadataPush(event: CloudEvent) = received.send(event)
    override suspend fun requestResponse(event: CloudEvent): Payload = super.requestResponse(event.also { requests += it })
    /**
     * Answers one request with three items numbered 1 to 3; for data "item" that is "item 1",
     * "item 2", "item 3".
     */
    override suspend fun requestStream(event: CloudEvent): Flow<Payload> =
        (1..3).asFlow().map { DefaultPayload.create("${String(event.data!!.toBytes())} $it") }
    /**
     * Echoes each incoming event's data back in order, one payload per event.
     */
    override suspend fun requestChannel(events: Flow<CloudEvent>): Flow<Payload> =
        events.map { DefaultPayload.create(it.data!!.toBytes()) }
}

/**
 * Test events get type "test" and the text as text/plain data.
 */
fun CloudEventBuilder.text(text: String): CloudEventBuilder = withType("test").withData("text/plain", text.toByteArray())

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(60)
class BrokerAgentTest {
    private val vertx = Vertx.vertx()
    private val broker = BrokerStub()
    private val echo = RecordingEchoVerticle()
    // Shared by several tests; as the first test shows, an agent connects on its first call.
    private val client = BrokerClientAgent()

    @BeforeAll
    fun start(): Unit = runBlocking {
        // Bound before broker.start(), since the broker's setup check looks up JWTAuth through
        // Jguice.
        bindBrokerAuth(vertx)
        broker.start()
        vertx.deployVerticle(echo).coAwait()
    }

    @AfterAll
    fun stop(): Unit = runBlocking {
        // Reverse of setup: the client goes first and the broker last.
        client.dispose()
        vertx.close().coAwait()
        broker.stop()
    }

    // Each status change appends only the new value, so callers seed the list with the starting
    // state to see the full trail.
    private fun recordingClient(statuses: MutableList<RSocketStatus>) = object : BrokerClientAgent() {
        override fun onStatus(oldV: RSocketStatus, newV: RSocketStatus) {
            statuses += newV
        }
    }

    @Test
    fun `client agent connects on its first call and goes down on dispose`(): Unit = runBlocking {
        val statuses = mutableListOf(RSocketStatus.INIT)
        val agent = recordingClient(statuses)
        // The ping is this agent's first call, so it drives the connect, and the list then reads
        // INIT, CONNECTING, UP.
        assertTrue(agent.ping(BROKER_ROUTE))
        assertEquals(listOf(RSocketStatus.INIT, RSocketStatus.CONNECTING, RSocketStatus.UP), statuses)
        assertFalse(agent.isDisposed)
        agent.dispose()
        assertEquals(RSocketStatus.DOWN, statuses.last())
        assertTrue(agent.isDisposed)
    }

    @Test
    fun `interactions reach the echo service`(): Unit = runBlocking {
        assertEquals("hello", client.requestResponse { text("hello").payload("echo") }.buffer().toString())
        client.fireAndForget { text("fired").payload("echo") }
        assertEquals("fired", String(echo.received.receive().data!!.toBytes()))
        // The stub passes each metadata push on to every service instance, so echo's metadataPush
        // hook sees it.
        client.metadataPushBroker { text("pushed") }
        assertEquals("pushed", String(echo.received.receive().data!!.toBytes()))
        val stream = client.requestStream { text("item").payload("echo") }.map { it.buffer().toString() }.toList()
        assertEquals(listOf("item 1", "item 2", "item 3"), stream)
        // Every element names echo; the stub picks the target from the channel's first payload and
        // forwards the whole channel there.
        val channel = client.requestChannel {
            flowOf("a", "b").map { client.cloudEventBuilder().text(it).payload("echo") }
        }.map { it.buffer().toString() }.toList()
        assertEquals(listOf("a", "b"), channel)
    }

    @Test
    fun `broker queries name the echo instance`(): Unit = runBlocking {
        assertTrue(client.ping("echo"))
        assertTrue(client.ping(BROKER_ROUTE))
        // Pings are answered before the requestResponse hook, so none shows up among the recorded
        // requests.
        assertTrue(echo.requests.none { it.type == "ce:rsocket:PingRequest" })
        // Exactly one echo instance is connected, so each of the three queries, two from the
        // client and one from the service agent, names just this id.
        val id = echo.serviceAgent.id
        assertEquals(listOf(id), client.getBrokerService("echo").ids)
        assertEquals(listOf(id), client.listBrokerService().single { it.service == "echo" }.ids)
        assertEquals(listOf(id), echo.serviceAgent.listBrokerService(ListBrokerServiceRequest()).single().ids)
    }

    @Test
    fun `service agent events carry its name and id as source`(): Unit = runBlocking {
        echo.serviceAgent.fireAndForget { text("from service").payload("echo") }
        // Events built by the service agent carry source "echo:<id>", its service name and
        // instance id.
        assertEquals("echo:${echo.serviceAgent.id}", echo.received.receive().source.toString())
    }

    @Test
    fun `vertx extension calls reach the echo service`(): Unit = runBlocking {
        // Hands the shared client to the Vert.x extensions used below.
        vertx.rSocketAgent(client)
        val event = client.cloudEventBuilder().text("via vertx").build()
        // mono defers turning the event into an echo-routed payload until the request subscribes.
        assertEquals("via vertx", vertx.requestResponse(mono { event.payload("echo") }).buffer().toString())
        vertx.fireAndForget(event, "echo")
        // The same event id arrives, showing the extension sent the event as built.
        assertEquals(event.id, echo.received.receive().id)
    }

    @Test
    fun `client reconnects after the broker restarts`(): Unit = runBlocking {
        // Copy-on-write because status changes may come from connection threads while this test
        // polls the list.
        val statuses = CopyOnWriteArrayList<RSocketStatus>()
        val agent = recordingClient(statuses)
        assertTrue(agent.ping(BROKER_ROUTE))
        broker.stop()
        // Polls every 50 ms until the agent notices the lost connection; the class's 60-second
        // @Timeout bounds the wait.
        while (RSocketStatus.DISCONNECT !in statuses) delay(50)
        // start() binds the same port again, so the agent's next call can reconnect.
        broker.start()
        assertTrue(agent.ping(BROKER_ROUTE))
        agent.dispose()
        // the echo service reconnects too, on its own retry schedule
        while (client.getBrokerService("echo").ids.isEmpty()) delay(100)
        assertTrue(client.ping("echo"))
    }

    @Test
    fun `requests fail on a refused token or a route with no instance`(): Unit = runBlocking {
        val forged = object : BrokerClientAgent() {
            // "not-a-token" fails JWT verification in the broker's setup, so the connection is
            // refused and the ping throws.
            override suspend fun buildCredentials() = TokenCredentials("not-a-token")
        }
        assertThrows<Exception> { forged.ping(BROKER_ROUTE) }
        forged.dispose()
        // No instance is registered under "nobody", so the stub's routing throws and its message
        // comes back in the client's error.
        val error = assertThrows<Exception> { client.requestResponse { text("lost").payload("nobody") } }
        assertTrue("no instance of service nobody" in error.message!!)
    }

    @Test
    fun `a retry builds the request again`(): Unit = runBlocking {
        var builds = 0
        // Retry.max(1) allows one retry, and the lambda runs on each attempt. The first build
        // throws because 0 > 0 is false, the second passes with 1 > 0, and builds ends at 2.
        val reply = client.requestResponse(Retry.max(1)) {
            check(builds++ > 0) { "first build fails" }
            text("retried").payload("echo")
        }
        assertEquals("retried", reply.buffer().toString())
        assertEquals(2, builds)
    }
}
