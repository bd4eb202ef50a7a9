package com.gitee.cyleno.rsocket

import com.fasterxml.jackson.module.kotlin.readValue
import com.gitee.cyleno.core.MAPPER
import com.gitee.cyleno.rsocket.kotlinx.bytes
import com.gitee.cyleno.rsocket.kotlinx.metadataPayload
import com.gitee.cyleno.rsocket.kotlinx.payload
import com.gitee.cyleno.rsocket.kotlinx.withData
import com.gitee.cyleno.rsocket.service.GetBrokerServiceRequest
import com.gitee.cyleno.rsocket.service.GetBrokerServiceResponse
import io.cloudevents.core.builder.CloudEventBuilder
import io.rsocket.Payload
import io.vertx.core.json.JsonObject
import kotlinx.coroutines.flow.Flow
import reactor.util.retry.Retry

/**
 * Agent operations aimed at the broker itself. Each wrapper finishes the caller's CloudEvent with
 * payload(BROKER_ROUTE), so every request built here is routed to the broker itself; a metadata
 * push, which has no data part, carries the event as its metadata to the broker it is pushed to.
 */
interface IBrokerAgent : IRSocketAgent {
    suspend fun ping(route: String): Boolean

    suspend fun getBrokerService(service: String): GetBrokerServiceResponse {
        val payload = requestResponseBroker {
            withType("ce:rsocket:GetBrokerServiceRequest")
            withData(JsonObject.mapFrom(GetBrokerServiceRequest(service)))
        }
        // The reply body is read as JSON straight into GetBrokerServiceResponse. A reply that does
        // not match that shape makes readValue throw.
        return MAPPER.readValue(payload.bytes())
    }

    suspend fun listBrokerService(): Collection<GetBrokerServiceResponse> {
        val payload = requestResponseBroker {
            // This request carries no data. Only the event type selects the operation.
            withType("ce:rsocket:ListBrokerServiceRequest")
        }
        // The reply must be a JSON array. The element type comes from the declared return type
        // through the reified readValue.
        return MAPPER.readValue(payload.bytes())
    }

    suspend fun metadataPushBroker(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> CloudEventBuilder
    ) = metadataPush(retry) { block().build().metadataPayload() }

    suspend fun fireAndForgetBroker(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> CloudEventBuilder
    ) = fireAndForget(retry) { block().payload(BROKER_ROUTE) }

    suspend fun requestResponseBroker(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> CloudEventBuilder
    ): Payload = requestResponse(retry) { block().payload(BROKER_ROUTE) }

    suspend fun requestStreamBroker(
        retry: Retry? = null,
        block: suspend CloudEventBuilder.() -> CloudEventBuilder
    ): Flow<Payload> = requestStream(retry) { block().payload(BROKER_ROUTE) }
}
