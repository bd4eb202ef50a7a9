/*
 * An abstract Vert.x CoroutineVerticle that adds no members of its own.
 */
package com.gitee.cyleno.vertx.verticle

import io.vertx.kotlin.coroutines.CoroutineVerticle

abstract class BaseCoroutineVerticle : CoroutineVerticle()
