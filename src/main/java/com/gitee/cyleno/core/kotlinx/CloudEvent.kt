/*
 * Serializes a CloudEvent to bytes through one shared JSON event format.
 */
package com.gitee.cyleno.core.kotlinx

import io.cloudevents.CloudEvent
import io.cloudevents.core.format.EventFormat
import io.cloudevents.jackson.JsonFormat

val CLOUD_EVENT_FORMAT: EventFormat = JsonFormat()

fun CloudEvent.serialize(): ByteArray = CLOUD_EVENT_FORMAT.serialize(this)
