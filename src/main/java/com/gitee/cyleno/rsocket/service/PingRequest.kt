/*
 * Starts a CloudEvent v1 ping with a fresh id, the source parsed as a URI, and the ping type.
 */
package com.gitee.cyleno.rsocket.service

import com.gitee.cyleno.core.J
import io.cloudevents.core.builder.CloudEventBuilder
import java.net.URI

object PingRequest {
    fun cloudEvent(source: String): CloudEventBuilder = CloudEventBuilder.v1().withId(J.objectId())
        .withSource(URI(source))
        .withType("ce:rsocket:PingRequest")
}
