package com.gitee.cyleno.rsocket

import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.util.retry.Retry

/**
 * With no retry policy the Mono is returned unchanged; otherwise each error resubscribes under
 * that policy.
 */
private fun <T> Mono<T>.payload(retry: Retry? = null): Mono<T> = retry?.let { retryWhen(it) } ?: this

/**
 * Same rule for Flux: a null retry leaves the stream as is.
 */
private fun <T> Flux<T>.payload(retry: Retry? = null): Flux<T> = retry?.let { retryWhen(it) } ?: this
