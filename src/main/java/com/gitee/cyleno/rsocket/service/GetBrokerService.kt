package com.gitee.cyleno.rsocket.service

/**
 * Names the one service whose instances the broker should report.
 */
data class GetBrokerServiceRequest(val service: String)

/**
 * What the broker knows of one service: its name and the ids of its connected instances.
 */
data class GetBrokerServiceResponse(val service: String, val ids: List<String>)
