/*
 * Keeps one reconnecting RSocket client to the broker and tracks its lifecycle in a status field
 * whose observer drives the reactions. Setting DISCONNECT starts a new connect, and setting DOWN
 * disposes the client. tryConnect builds a fresh client and subscribes it. The broker's callback
 * into accept() returns serviceRSocket and marks the status UP, and when that sending socket
 * closes, UP becomes DISCONNECT. rSocketClient() polls until UP, starting a connect from INIT or
 * DISCONNECT. Every status write holds the agent's monitor.
 */
package com.gitee.cyleno.rsocket.agent

import cn.hutool.core.util.RandomUtil
import cn.hutool.log.Log
import com.gitee.cyleno.core.J
import com.gitee.cyleno.rsocket.BROKER_HOST
import com.gitee.cyleno.rsocket.BROKER_PORT
import com.gitee.cyleno.rsocket.IRSocketAgent
import com.gitee.cyleno.rsocket.RSocketStatus
import com.gitee.cyleno.rsocket.RSocketStatus.CONNECTING
import com.gitee.cyleno.rsocket.RSocketStatus.DISCONNECT
import com.gitee.cyleno.rsocket.RSocketStatus.DOWN
import com.gitee.cyleno.rsocket.RSocketStatus.IDLE
import com.gitee.cyleno.rsocket.RSocketStatus.INIT
import com.gitee.cyleno.rsocket.RSocketStatus.UP
import com.gitee.cyleno.rsocket.broker.SetupRequest
import io.cloudevents.core.builder.CloudEventBuilder
import io.rsocket.ConnectionSetupPayload
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.SocketAcceptor
import io.rsocket.core.RSocketClient
import io.rsocket.core.RSocketConnector
import io.rsocket.frame.decoder.PayloadDecoder
import io.rsocket.transport.ClientTransport
import io.rsocket.transport.netty.client.TcpClientTransport
import io.vertx.ext.auth.authentication.Credentials
import java.net.URI
import java.time.Duration
import kotlin.properties.Delegates
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.reactor.mono
import reactor.core.publisher.Mono
import reactor.core.scheduler.Schedulers
import reactor.util.retry.Retry

/**
 * An RSocket with no handlers of its own: every interaction is refused.
 */
val EMPTY_RSOCKET: RSocket = object : RSocket {}

abstract class RSocketAgent : SocketAcceptor, IRSocketAgent {

    protected val log: Log by lazy { Log.get(javaClass) }

    protected open var serviceRSocket: RSocket = EMPTY_RSOCKET

    @Volatile
    private var client: RSocketClient? = null

    /**
     * Fires on every assignment, even an unchanged value, on the writing thread and still under
     * its lock. A DISCONNECT reenters tryConnect, which sets CONNECTING, so the observer runs
     * again before the outer write returns.
     */
    private var status by Delegates.observable(INIT) { _, o, n ->
        log.warn("$o -> $n")
        if (n == DISCONNECT) tryConnect()
        if (n == DOWN) client?.dispose()
        onStatus(o, n)
    }

    override fun accept(setup: ConnectionSetupPayload, sendingSocket: RSocket): Mono<RSocket> {
        // Subscribed for its side effect only, and doAfterTerminate runs whether the close
        // completes or errors.
        sendingSocket.onClose()
            .subscribeOn(Schedulers.boundedElastic())
            .doAfterTerminate {
                // Only UP turns into DISCONNECT, so a close seen while CONNECTING or after DOWN
                // starts no reconnect.
                synchronized(this) { if (status == UP) status = DISCONNECT }
            }.subscribe()
        // The status only becomes UP once the broker has accepted the setup and called back here,
        // and never after dispose() has set DOWN.
        return Mono.just(serviceRSocket)
            .doOnSuccess { synchronized(this) { if (status != DOWN) status = UP } }
    }

    @Synchronized
    private fun tryConnect() {
        // Proceeds only from INIT, DISCONNECT or UP.
        if (status in arrayOf(DOWN, IDLE, CONNECTING)) return
        // A live previous client is disposed before it is replaced, so two reconnect loops never
        // run at once.
        if (client?.isDisposed == false) client?.dispose()
        client = buildRSocketClient()
        // Set after the client is assigned, so the observer sees the new client, and before it
        // connects, so that UP from accept() cannot come first and be overwritten.
        status = CONNECTING
        // Subscribing the source starts the connection, and the reconnect Retry keeps retrying it
        // after failures.
        client?.source()?.subscribe()
    }

    /**
     * The acceptor is this agent, so the broker's setup callback lands in accept().
     */
    protected open fun buildRSocketClient(): RSocketClient = RSocketClient.from(
        RSocketConnector.create()
            .payloadDecoder(PayloadDecoder.ZERO_COPY)
            .acceptor(this)
            .setupPayload(buildSetupRequest())
            .reconnect(buildRetry())
            .connect(buildClientTransport())
    )

    protected open fun buildSetupRequest(): Mono<Payload> = mono { SetupRequest.client(buildCredentials()) }

    protected abstract suspend fun buildCredentials(): Credentials?

    protected open fun buildClientTransport(): ClientTransport = TcpClientTransport.create(BROKER_HOST, BROKER_PORT)

    protected open fun onStatus(oldV: RSocketStatus, newV: RSocketStatus) {}

    /**
     * Effectively unlimited attempts. Before jitter, the delays run 1 s, 2 s, then 4 s capped to 3
     * s, and stay at 3 s.
     */
    protected open fun buildRetry(): Retry = Retry
        .backoff(Long.MAX_VALUE, Duration.ofSeconds(1))
        .scheduler(Schedulers.boundedElastic())
        .minBackoff(Duration.ofSeconds(1))
        .maxBackoff(Duration.ofSeconds(3))

    // Synchronized with tryConnect(), so a connect in progress cannot overwrite DOWN.
    @Synchronized
    override fun dispose() {
        // Setting DOWN makes the observer dispose the current client. It does not clear the field,
        // so isDisposed() then follows that client.
        status = DOWN
    }

    /**
     * Before any client exists, only DOWN counts as disposed.
     */
    override fun isDisposed(): Boolean = client?.isDisposed ?: (status == DOWN)

    /**
     * Falls back to the service socket's close signal while no client has been built.
     */
    override fun onClose(): Mono<Void> = client?.onClose() ?: serviceRSocket.onClose()

    override suspend fun cloudEventBuilder(): CloudEventBuilder =
        CloudEventBuilder.v1().withId(J.objectId()).withSource(URI("client"))

    // Polls the status, triggering a connect when needed, until a client is available once UP.
    override suspend fun rSocketClient(): RSocketClient = flow<RSocketClient?> {
        // The first status check is immediate, and each later one waits a random 100 to 500 ms.
        var delayFirst = false
        while (true) {
            if (delayFirst) delay(RandomUtil.randomLong(100, 500).milliseconds)
            delayFirst = true
            emit(
                when (status) {
                    // UP with a null client yields null, which filterNotNull skips, so polling
                    // continues.
                    UP -> client
                    INIT, DISCONNECT -> {
                        // Other states (CONNECTING, IDLE, DOWN) just wait, so after dispose() this
                        // loop never ends on its own.
                        tryConnect(); null
                    }
                    else -> { null }
                }
            )
        }
    }.filterNotNull().first()
}
