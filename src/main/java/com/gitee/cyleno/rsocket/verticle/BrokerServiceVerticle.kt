/*
 * Bridges RSocket interactions to suspend hooks that a subclass overrides. On start it hands the
 * service agent an RSocket that decodes each incoming payload into a CloudEvent and runs the
 * matching hook inside a Reactor mono or flux coroutine. Subclasses must supply the agent and the
 * request-response hook. The responder is registered before rSocketClient() is called, and stop
 * disposes the agent before the base verticle stops.
 */
package com.gitee.cyleno.rsocket.verticle

import com.gitee.cyleno.rsocket.IBrokerServiceAgent
import com.gitee.cyleno.rsocket.kotlinx.cloudEvent
import com.gitee.cyleno.rsocket.kotlinx.metadataCloudEvent
import com.gitee.cyleno.vertx.verticle.BaseCoroutineVerticle
import io.cloudevents.CloudEvent
import io.rsocket.Payload
import io.rsocket.RSocket
import io.rsocket.util.DefaultPayload
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.reactor.asFlux
import kotlinx.coroutines.reactor.flux
import kotlinx.coroutines.reactor.mono
import org.reactivestreams.Publisher

abstract class BrokerServiceVerticle : BaseCoroutineVerticle() {

    override suspend fun start() {
        super.start()
        serviceAgent.serviceRSocket(object : RSocket {
            // then() discards the result, completing empty once the hook returns, or with its
            // error. A metadata push has no data part, so its event is read from the metadata.
            override fun metadataPush(payload: Payload) = mono {
                val event = payload.metadataCloudEvent()
                this@BrokerServiceVerticle.metadataPush(event)
            }.then()

            override fun fireAndForget(payload: Payload) = mono {
                val event = payload.cloudEvent()
                this@BrokerServiceVerticle.fireAndForget(event)
            }.then()

            override fun requestResponse(payload: Payload) = mono {
                val event = payload.cloudEvent()
                // ping requests are answered here without reaching the subclass
                if (event.type == "ce:rsocket:PingRequest") {
                    DefaultPayload.create("Pong")
                } else {
                    this@BrokerServiceVerticle.requestResponse(event)
                }
            }

            override fun requestStream(payload: Payload) = flux {
                val event = payload.cloudEvent()
                // Each payload the hook's flow emits is forwarded in order, and send suspends
                // while the flux buffer is full, so slow consumers pace the hook.
                this@BrokerServiceVerticle.requestStream(event).collect {
                    send(it)
                }
            }

            // The hook is suspending and returns a Flow, so it runs in a mono whose result is
            // flattened into the reply flux; incoming payloads are decoded lazily as the hook
            // collects them.
            override fun requestChannel(payloads: Publisher<Payload>) = mono {
                val events = payloads.asFlow().map { it.cloudEvent() }
                this@BrokerServiceVerticle.requestChannel(events)
            }.flatMapMany { it.asFlux() }
        })
        serviceAgent.rSocketClient()
    }

    override suspend fun stop() {
        serviceAgent.dispose()
        super.stop()
    }

    /**
     * The two no-reply hooks ignore their event unless overridden.
     */
    protected open suspend fun metadataPush(event: CloudEvent) {
    }

    protected open suspend fun fireAndForget(event: CloudEvent) {
    }

    /**
     * Produces the reply for every request-response except pings.
     */
    protected abstract suspend fun requestResponse(event: CloudEvent): Payload

    protected open suspend fun requestStream(event: CloudEvent): Flow<Payload> {
        TODO()
    }

    protected open suspend fun requestChannel(events: Flow<CloudEvent>): Flow<Payload> {
        TODO()
    }

    protected abstract val serviceAgent: IBrokerServiceAgent
}
