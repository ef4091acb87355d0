/*
 * Tests the OpenSearch repository against the example's index on a local server. Before each test,
 * resetTestData drops the index, saves the three items under ids 1 to 3, and refreshes it. Any
 * test that saves or deletes more calls refreshTestData before searching, because new documents
 * appear in searches only after a refresh.
 */
package hal.orm.v1

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.opensearch.client.opensearch._types.query_dsl.QueryBuilders
import org.opensearch.client.opensearch.core.search.SourceConfig

class OpensearchRepositoryTest {
    private val testData = TestDataRepository()
    private val items = listOf(TestData("first", "open"), TestData("second", "closed"), TestData("third", "open"))

    @BeforeEach
    fun seed() {
        resetTestData(testData, items)
    }

    private fun titles(list: List<TestData>) = list.map { it.title }.sorted()

    /**
     * Counts client I/O threads; the find test compares the count before and after to check that
     * find leaves none running.
     */
    private fun clientThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("I/O dispatcher") }

    @Test
    fun findMatchesTheIdAsTextOrGivesNull() {
        val threads = clientThreads()
        val found = testData.find(2)!!
        // The document saved second gets id 2 from resetTestData, and find must return an equal
        // item with that id filled in.
        assertEquals(items[1] to 2, found to found.id)
        assertNull(testData.find(7))
        assertEquals(threads, clientThreads())
    }

    @Test
    fun findByFilterMatchesEveryField() {
        assertEquals(items[2], testData.findByFilter(mapOf("status" to "open", "title" to "third")))
        assertNull(testData.findByFilter(mapOf("status" to "closed", "title" to "third")))
    }

    @Test
    fun findAllMatchesEveryFieldOrGivesAll() {
        assertEquals(listOf("first", "third"), titles(testData.findAll(mapOf("status" to "open"))))
        assertEquals(listOf("first", "second", "third"), titles(testData.findAll()))
        (4..11).forEach { testData.save(TestData("more", "open"), "$it") }
        refreshTestData()
        assertEquals(11, testData.findAll().size)
        assertEquals(11, testData.findAllByQuery(QueryBuilders.matchAll().build()._toQuery(), null).size)
    }

    @Test
    fun findAllByQueryFillsOnlyTheSourceFields() {
        val query = QueryBuilders.matchPhrase().field("status").query("open").build()._toQuery()
        val source = SourceConfig.of { s -> s.filter { f -> f.includes("title", "status") } }
        val found = testData.findAllByQuery(query, source)
        assertEquals(listOf("first", "third"), titles(found))
        // The source filter includes only title and status, so id is not filled and stays 0; with
        // a null source, ids 1 and 3 come back.
        assertEquals(listOf(0, 0), found.map { it.id })
        assertEquals(listOf(1, 3), testData.findAllByQuery(query, null).map { it.id }.sorted())
    }

    @Test
    fun saveIndexesUnderTheIdOrAGeneratedOne() {
        testData.save(TestData("fourth", "new").apply { id = 4 }, "4")
        // Saved without an id string, "fifth" is indexed under an id the server generates, so it
        // is found by its status but not looked up by number.
        testData.save(TestData("fifth", "new"))
        refreshTestData()
        assertEquals("fourth", testData.find(4)!!.title)
        assertEquals(listOf("fifth", "fourth"), titles(testData.findAll(mapOf("status" to "new"))))
    }

    @Test
    fun deleteRemovesThatEntitysDocument() {
        testData.delete(items[1])
        refreshTestData()
        assertEquals(listOf("first", "third"), titles(testData.findAll()))
    }

    @Test
    fun factoryBuildsAClientForThatServer() {
        assertTrue(OpensearchFactory("127.0.0.1", 9200, "http", "admin", "admin").build().ping().value())
    }
}
