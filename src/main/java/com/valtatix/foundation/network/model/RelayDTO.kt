/*
 * Defines the request and result shapes for the relay's publish, subscribe, batch subscribe,
 * subscription and unsubscribe methods. Each method has its own sealed branch holding one Request
 * and a sealed Result, and the Result is either an Acknowledgement or a JsonRpcError. Requests
 * make their own id and fill in the version and method name by default, so callers only supply
 * params. Results have no id default and must be built with the id of the request they answer. All
 * of them share the single Error shape and the private version constant.
 */
package com.valtatix.foundation.network.model

import common.Topic
import model.SubscriptionId

/**
 * The relay's JSON-RPC messages, in the shape their Moshi adapters beside this file read and write:
 * each request carries an id, the JSON-RPC version and its method, each result an acknowledgement
 * or a JSON-RPC error.
 */
sealed class RelayDTO {
    /**
     * Pairs a request with its result: a Request gets a fresh id from nextId by default, while
     * each Acknowledgement and JsonRpcError must be given the id of the request it answers.
     */
    abstract val id: Long
    /**
     * Defaults to JSON_RPC_VERSION in every subclass; nothing here checks a value passed in its
     * place.
     */
    abstract val jsonrpc: String

    /**
     * A request here fills in its id, version and method by default, so only params must be given;
     * the method string is a default and can be overridden like any other argument.
     */
    sealed class Publish : RelayDTO() {
        data class Request(
            override val id: Long = nextId(),
            override val jsonrpc: String = JSON_RPC_VERSION,
            val method: String = "irn_publish",
            val params: Params,
        ) : Publish() {
            /**
             * Topic, message, ttl and tag are carried as given; nothing here checks their ranges.
             */
            data class Params(val topic: Topic, val message: String, val ttl: Long, val tag: Int)
        }

        sealed class Result : Publish() {
            /**
             * A publish is acknowledged with a plain Boolean in result.
             */
            data class Acknowledgement(
                override val id: Long,
                override val jsonrpc: String = JSON_RPC_VERSION,
                val result: Boolean,
            ) : Result()

            /**
             * Here the version is declared before error and id, unlike in Acknowledgement, so a
             * positional call must follow this order; named arguments avoid the difference.
             */
            data class JsonRpcError(
                override val jsonrpc: String = JSON_RPC_VERSION,
                val error: Error,
                override val id: Long,
            ) : Result()
        }
    }

    sealed class Subscribe : RelayDTO() {
        data class Request(
            override val id: Long = nextId(),
            override val jsonrpc: String = JSON_RPC_VERSION,
            val method: String = "irn_subscribe",
            val params: Params,
        ) : Subscribe() {
            data class Params(val topic: Topic)
        }

        sealed class Result : Subscribe() {
            /**
             * Unlike publish, a subscribe is acknowledged with a SubscriptionId, the same type
             * that Subscription.Params and Unsubscribe.Params carry.
             */
            data class Acknowledgement(
                override val id: Long,
                override val jsonrpc: String = JSON_RPC_VERSION,
                val result: SubscriptionId,
            ) : Result()

            data class JsonRpcError(
                override val jsonrpc: String = JSON_RPC_VERSION,
                val error: Error,
                override val id: Long,
            ) : Result()
        }
    }

    sealed class BatchSubscribe : RelayDTO() {
        data class Request(
            override val id: Long = nextId(),
            override val jsonrpc: String = JSON_RPC_VERSION,
            val method: String = "irn_batchSubscribe",
            val params: Params,
        ) : BatchSubscribe() {
            /**
             * Topics are plain strings here, not Topic, and the acknowledgement's result is
             * likewise a List<String>.
             */
            data class Params(val topics: List<String>)
        }

        sealed class Result : BatchSubscribe() {
            data class Acknowledgement(
                override val id: Long,
                override val jsonrpc: String = JSON_RPC_VERSION,
                val result: List<String>,
            ) : Result()

            data class JsonRpcError(
                override val jsonrpc: String = JSON_RPC_VERSION,
                val error: Error,
                override val id: Long,
            ) : Result()
        }
    }

    sealed class Subscription : RelayDTO() {
        data class Request(
            override val id: Long = nextId(),
            override val jsonrpc: String = JSON_RPC_VERSION,
            val method: String = "irn_subscription",
            val params: Params,
        ) : Subscription() {
            data class Params(val subscriptionId: SubscriptionId, val subscriptionData: SubscriptionData) {
                /**
                 * The attestation is the only nullable field in these messages, so a missing value
                 * reads as null while every other field is required.
                 */
                data class SubscriptionData(
                    val topic: Topic,
                    val message: String,
                    val publishedAt: Long,
                    val attestation: String?,
                    val tag: Int,
                )
            }
        }

        sealed class Result : Subscription() {
            data class Acknowledgement(
                override val id: Long,
                override val jsonrpc: String = JSON_RPC_VERSION,
                val result: Boolean,
            ) : Result()

            data class JsonRpcError(
                override val jsonrpc: String = JSON_RPC_VERSION,
                val error: Error,
                override val id: Long,
            ) : Result()
        }
    }

    sealed class Unsubscribe : RelayDTO() {
        data class Request(
            override val id: Long = nextId(),
            override val jsonrpc: String = JSON_RPC_VERSION,
            val method: String = "irn_unsubscribe",
            val params: Params,
        ) : Unsubscribe() {
            /**
             * Unsubscribing names both the topic and the subscription id, so the caller must keep
             * the SubscriptionId from the subscribe acknowledgement.
             */
            data class Params(val topic: Topic, val subscriptionId: SubscriptionId)
        }

        sealed class Result : Unsubscribe() {
            data class Acknowledgement(
                override val id: Long,
                override val jsonrpc: String = JSON_RPC_VERSION,
                val result: Boolean,
            ) : Result()

            data class JsonRpcError(
                override val jsonrpc: String = JSON_RPC_VERSION,
                val error: Error,
                override val id: Long,
            ) : Result()
        }
    }

    /**
     * Every JsonRpcError of every method uses this one shape: a numeric code and a message.
     */
    data class Error(val code: Long, val message: String)

    /**
     * Private, so the defaults stay inside this file. Worked example for nextId: at 5 ms it gives
     * 5 × 1000 plus a random 0..999, that is a value from 5000 to 5999; the next millisecond
     * starts at 6000, so ids from different milliseconds never overlap.
     */
    private companion object {
        /**
         * The version string written into every message unless a caller passes another.
         */
        const val JSON_RPC_VERSION = "2.0"

        /** A request id: the time in milliseconds, scaled, with a random tail so ids sent in the same millisecond differ. */
        fun nextId(): Long = System.currentTimeMillis() * 1000 + (0 until 1000).random()
    }
}
