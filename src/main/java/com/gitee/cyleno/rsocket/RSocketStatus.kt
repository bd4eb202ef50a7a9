/*
 * Lists six connection states, from INIT through CONNECTING, UP, IDLE and DISCONNECT to DOWN.
 */
package com.gitee.cyleno.rsocket

enum class RSocketStatus {
    INIT,
    CONNECTING,
    UP,
    IDLE,
    DISCONNECT,
    DOWN
}
