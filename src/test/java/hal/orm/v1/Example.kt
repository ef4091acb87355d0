package hal.orm.v1

import hal.orm.v1.entities.AbstractEntity
import hal.orm.v1.repositories.AbstractMySqlRepository
import org.opensearch.client.opensearch._types.query_dsl.QueryBuilders
import org.opensearch.client.opensearch.core.search.SourceConfig
import org.opensearch.client.opensearch.indices.OpenSearchIndicesClient

const val BOOK_TABLE = "example_book"
const val TEST_DATA_INDEX = "example-test-data"

/**
 * Each column is a private field with getX() and a setX(value) that returns the entity, as the repository's
 * reflection reads them; the column names are the snake_case of X.
 */
class Book : AbstractEntity<Book>() {
    private var bookId = 0
    private var title = ""
    private var pages = 0
    private var authorName = ""

    override val id: Int get() = bookId
    override fun setId(id: Int): Book { bookId = id; return this }
    fun getTitle() = title
    fun setTitle(value: String): Book { title = value; return this }
    fun getPages() = pages
    fun setPages(value: Int): Book { pages = value; return this }
    fun getAuthorName() = authorName
    fun setAuthorName(value: String): Book { authorName = value; return this }

    override fun toString() = "Book(id=$id, title=$title, pages=$pages, authorName=$authorName)"
}

open class BookRepository : AbstractMySqlRepository<Book>("localhost", "3306", "root", "", "mysql", "test") {
    init {
        tableName = BOOK_TABLE
        entityClassName = Book::class.java.name
        entityClassInvokeable = ::Book
    }

    /** Creates the table when it is missing and empties it, so that each run starts afresh. */
    fun resetTable() {
        val statement = getConnection()!!.createStatement()
        statement.execute(
            "CREATE TABLE IF NOT EXISTS `$BOOK_TABLE` (id INT AUTO_INCREMENT PRIMARY KEY, " +
                "title VARCHAR(255), pages INT, author_name VARCHAR(255))"
        )
        statement.execute("DELETE FROM `$BOOK_TABLE`")
    }
}

class TestDataRepository : AbstractOpensearchRepository<TestData>("localhost", 9200, "http", "admin", "admin", TEST_DATA_INDEX) {
    init {
        entityClass = TestData::class.java
    }
}

/** Makes one call on the indices of the example's server, then closes its client. */
fun withTestDataIndices(call: (OpenSearchIndicesClient) -> Unit) {
    val client = OpensearchFactory("localhost", 9200, "http", "admin", "admin").build()
    client._transport().use { call(client.indices()) }
}

/** OpenSearch shows new documents to searches only after a refresh. */
fun refreshTestData() {
    withTestDataIndices { it.refresh { r -> r.index(TEST_DATA_INDEX) } }
}

/** Empties the index, then saves each item under its place in the list, from 1. */
fun resetTestData(repository: TestDataRepository, items: List<TestData>) {
    withTestDataIndices { it.delete { d -> d.index(TEST_DATA_INDEX).ignoreUnavailable(true) } }
    items.forEachIndexed { i, item -> item.id = i + 1; repository.save(item, item.id.toString()) }
    refreshTestData()
}

fun main() {
    val books = BookRepository()
    books.resetTable()
    val dune = Book().setTitle("Dune").setPages(412).setAuthorName("Frank Herbert")
    books.save(dune)
    books.save(Book().setTitle("Emma").setPages(474).setAuthorName("Jane Austen"))
    println("saved: $dune")
    println("find(${dune.id}): ${books.find(dune.id)}")
    println("findByFilter(title=Emma): ${books.findByFilter(mapOf("title" to "Emma"))}")
    println("findAll: ${books.findAll()}")
    books.save(dune.setPages(500), dune.id.toString())
    println("after update: ${books.find(dune.id)}")
    books.delete(dune)
    println("after delete: ${books.findAll()}")

    val testData = TestDataRepository()
    val items = listOf(TestData("first", "open"), TestData("second", "closed"), TestData("third", "open"))
    resetTestData(testData, items)
    println("find(2): ${testData.find(2)?.let { "$it id=${it.id}" }}")
    println("findByFilter(title=second): ${testData.findByFilter(mapOf("title" to "second"))}")
    println("findAll(status=open): ${testData.findAll(mapOf("status" to "open"))}")
    val query = QueryBuilders.matchPhrase().field("title").query("third").build()._toQuery()
    val source = SourceConfig.of { s -> s.filter { f -> f.includes("title", "status") } }
    println("findAllByQuery(title=third): ${testData.findAllByQuery(query, source).map { "$it id=${it.id}" }}")
    testData.delete(items[1])
    refreshTestData()
    println("after delete: ${testData.findAll()}")
}
