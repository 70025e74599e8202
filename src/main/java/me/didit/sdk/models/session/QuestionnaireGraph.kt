package me.didit.sdk.models.session

/** Node-graph form definition, built from [QuestionnaireGraphRaw] for a given language. */
data class QuestionnaireGraph(val startNode: String, val nodes: Map<String, GraphNode>) {
    companion object {
        /**
         * Keeps every node key and converts each node with the same language, "en" by default.
         */
        fun from(raw: QuestionnaireGraphRaw, language: String = "en"): QuestionnaireGraph =
            QuestionnaireGraph(
                startNode = raw.startNode,
                nodes = raw.nodes.orEmpty().mapValues { GraphNode.from(it.value, language) }
            )
    }
}
