package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw node-graph form definition: a set of nodes, followed from [startNode].
 */
data class QuestionnaireGraphRaw(
    @SerializedName("start_node")
    val startNode: String,
    @SerializedName("nodes")
    val nodes: Map<String, GraphNodeRaw> = emptyMap()
)
