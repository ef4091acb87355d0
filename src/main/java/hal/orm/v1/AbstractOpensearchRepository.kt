/*
 * Generic repository that reads and writes entities in one OpenSearch index, building bool queries
 * of match-phrase clauses and casting each hit's source back to the entity type. Every operation
 * goes through useClient, which builds a new client from the connection settings, runs one call
 * and closes the transport afterwards, so each call uses its own client. Subclasses must set
 * entityClass before searching or deleting, since hit sources are deserialized into it and delete
 * reads the id through it.
 */
package hal.orm.v1

import org.opensearch.client.opensearch.OpenSearchClient
import org.opensearch.client.opensearch._types.query_dsl.Query
import org.opensearch.client.opensearch._types.query_dsl.QueryBuilders
import org.opensearch.client.opensearch.core.IndexRequest
import org.opensearch.client.opensearch.core.SearchRequest
import org.opensearch.client.opensearch.core.search.SourceConfig

// The default index.max_result_window: the most hits one search returns.
private const val MAX_HITS = 10000

abstract class AbstractOpensearchRepository<EntityType>(
    private val opensearchHost: String,
    private val opensearchPort: Int,
    private val opensearchProtocol: String,
    private val opensearchUser: String,
    private val opensearchPass: String,
    private val opensearchIndex: String,
) : RepositoryInterface<EntityType> {

    /**
     * Stays null until a subclass assigns it; delete then fails with a NullPointerException from
     * the !! operator.
     */
    protected var entityClass: Class<*>? = null

    override fun find(id: Int): EntityType? {
        // The numeric id is matched as a phrase on the document _id, so id 7 queries the string
        // "7".
        val match = QueryBuilders.matchPhrase().field("_id").query(id.toString())

        val must: MutableList<Query> = ArrayList()
        must.add(match.build()._toQuery())

        val bool = QueryBuilders.bool().must(must)

        val searchRequest = SearchRequest.Builder().index(opensearchIndex)
            .query(bool.build()._toQuery())
            .size(1)
            .build()

        val response = useClient { it.search(searchRequest, entityClass) }
        var entity: EntityType? = null

        // Keeps the source of the last hit; size 1 allows at most one, and no hits leaves null.
        for (i in 0 until response.hits().hits().size) {
            entity = response.hits().hits()[i].source() as EntityType;
        }

        return entity
    }

    /**
     * All entries must match together; an empty filter gives a bool query with no clauses, which
     * OpenSearch treats as matching every document, so the first hit is returned.
     */
    override fun findByFilter(filter: Map<String, String>): EntityType? {
        val must: MutableList<Query> = ArrayList()

        // One match-phrase clause per filter entry
        filter.forEach { (fieldName, fieldVal) ->
            val match = QueryBuilders.matchPhrase()
            match.field(fieldName).query(fieldVal)
            must.add(match.build()._toQuery())
        }

        val bool = QueryBuilders.bool().must(must)

        val searchRequest = SearchRequest.Builder().index(opensearchIndex)
            .query(bool.build()._toQuery())
            .size(1)
            .build()

        val response = useClient { it.search(searchRequest, entityClass) }
        var entity: EntityType? = null

        for (i in 0 until response.hits().hits().size) {
            entity = response.hits().hits()[i].source() as EntityType;
        }

        return entity
    }

    /**
     * Without a filter no query is set and the search matches all documents; either way at most
     * MAX_HITS are returned, with no paging past them.
     */
    override fun findAll(filter: Map<String, String>): List<EntityType> {
        val searchRequest = SearchRequest.Builder().index(opensearchIndex).size(MAX_HITS)

        if (filter.isNotEmpty()) {
            val must: MutableList<Query> = ArrayList()

            for ((fieldName, fieldVal) in filter) {
                val matchPhrase = QueryBuilders.matchPhrase()
                matchPhrase.field(fieldName).query(fieldVal)

                must.add(matchPhrase.build()._toQuery())
            }

            val bool = QueryBuilders.bool().must(must)

            searchRequest.query(bool.build()._toQuery())
        }

        val request = searchRequest.build()
        val response = useClient { it.search(request, entityClass) }
        val entities: MutableList<EntityType> = mutableListOf()

        for (i in 0 until response.hits().hits().size) {
            entities.add(response.hits().hits()[i].source() as EntityType)
        }

        return entities
    }

    /**
     * Runs a caller-built query; a non-null sourceConfig controls which source fields come back,
     * while null leaves the full source.
     */
    fun findAllByQuery(query: Query, sourceConfig: SourceConfig?): List<EntityType> {
        val searchRequest = SearchRequest.Builder().index(opensearchIndex).query(query).size(MAX_HITS)

        if (sourceConfig != null) {
            searchRequest.source(sourceConfig)
        }

        val response = useClient { it.search(searchRequest.build(), entityClass) }
        val entities: MutableList<EntityType> = mutableListOf()

        for (i in 0 until response.hits().hits().size) {
            entities.add(response.hits().hits()[i].source() as EntityType)
        }

        return entities
    }

    /**
     * A null id lets OpenSearch generate one, while an existing id replaces that document.
     */
    override fun save(entity: EntityType, id: String?) {
        useClient { it.index { i: IndexRequest.Builder<Any> ->
            i.index(opensearchIndex).id(id)
                .document(entity)
        } }
    }

    override fun delete(entity: EntityType) {
        // The id is read by invoking getId reflectively, so the entity class must have that
        // method; a TestData with id 5 deletes document "5".
        useClient { it.delete { b -> b.index(opensearchIndex).id(entityClass!!.getMethod("getId").invoke(entity).toString()) } }
    }

    protected fun buildClient(): OpenSearchClient {
        return OpensearchFactory(
            opensearchHost,
            opensearchPort,
            opensearchProtocol,
            opensearchUser,
            opensearchPass
        ).build()
    }

    /**
     * Runs one call on a client from buildClient, then closes the client with its connections and threads.
     */
    private fun <T> useClient(call: (OpenSearchClient) -> T): T {
        val client = buildClient()
        // The transport is closed both when the call returns and when it throws.
        return client._transport().use { call(client) }
    }
}
