package com.gitee.cyleno.core

import cn.hutool.core.util.IdUtil
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Shared Jackson mapper with the Kotlin module, so data classes read back through their constructors.
 */
val MAPPER: ObjectMapper = jacksonObjectMapper()

/**
 * Its ids serve as CloudEvent ids, which must be unique within one event source.
 */
object J {
    /**
     * A new unique id on each call.
     */
    fun objectId(): String = IdUtil.objectId()
}
