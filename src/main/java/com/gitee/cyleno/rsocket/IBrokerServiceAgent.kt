package com.gitee.cyleno.rsocket

import com.gitee.cyleno.rsocket.service.GetBrokerServiceResponse
import com.gitee.cyleno.rsocket.service.ListBrokerServiceRequest
import io.rsocket.RSocket

/**
 * Agent of a service behind the broker: the broker's requests for the service go to the RSocket
 * handed in through serviceRSocket.
 */
interface IBrokerServiceAgent : IBrokerAgent {
    fun serviceRSocket(serviceRSocket: RSocket)

    /**
     * Lists every service the broker knows, each with the ids of its connected instances.
     */
    suspend fun listBrokerService(request: ListBrokerServiceRequest): Collection<GetBrokerServiceResponse>
}
