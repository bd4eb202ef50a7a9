/*
 * An empty request asking the broker for the services it knows.
 */
package com.gitee.cyleno.rsocket.service

class ListBrokerServiceRequest
