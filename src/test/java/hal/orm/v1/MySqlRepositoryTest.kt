/*
 * Tests the MySQL repository against a local server, using the Book entity and BookRepository from
 * the example. Before each test, seed recreates and empties the table, then saves dune and emma.
 * Saving sets each entity's generated id, so the tests compare against dune.id and emma.id rather
 * than fixed numbers. The remaining tests check lookups, inserts, updates and deletes, and the
 * exact messages thrown when a repository lacks its table name or entity class, or is given
 * something other than a usable entity.
 */
package hal.orm.v1

import hal.orm.v1.entities.AbstractEntity
import hal.orm.v1.helpers.camelToSnakeCase
import hal.orm.v1.repositories.AbstractMySqlRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Entity whose only column besides the id has type Double, which the test below expects save to
 * refuse with "Unrecognised type for property"; setWeight ignores its value.
 */
class Weighed : AbstractEntity<Weighed>() {
    private var weighedId = 0
    override val id: Int get() = weighedId
    override fun setId(id: Int): Weighed { weighedId = id; return this }
    fun getWeight() = 1.5
    fun setWeight(value: Double): Weighed = this
}

class MySqlRepositoryTest {
    private val books = BookRepository()
    /**
     * JUnit makes a new test instance for each test by default, so these entities start unsaved
     * every time and get their ids from seed.
     */
    private val dune = Book().setTitle("Dune").setPages(412).setAuthorName("Frank Herbert")
    private val emma = Book().setTitle("Emma").setPages(474).setAuthorName("Jane Austen")

    @BeforeEach
    fun seed() {
        // DELETE empties the table without resetting AUTO_INCREMENT, so ids keep growing across
        // tests and only their order and differences are fixed.
        books.resetTable()
        books.save(dune)
        books.save(emma)
    }

    private fun titles(list: List<Book>) = list.map { it.getTitle() }

    @Test
    fun findMapsTheRowOrGivesNull() {
        val found = books.find(emma.id)!!
        assertEquals(listOf(emma.id, 474, "Emma", "Jane Austen"), listOf(found.id, found.getPages(), found.getTitle(), found.getAuthorName()))
        // seed saved just two rows, so an id 100 past emma's matches none, and find gives null
        // rather than throwing.
        assertNull(books.find(emma.id + 100))
    }

    @Test
    fun findByFilterGivesTheFirstMatch() {
        assertEquals(emma.id, books.findByFilter(mapOf("title" to "Emma", "author_name" to "Jane Austen"))!!.id)
        assertNull(books.findByFilter(mapOf("title" to "Emma", "author_name" to "Frank Herbert")))
        // With no filter, findByFilter gives the first row; dune was saved first, so it comes
        // back.
        assertEquals(dune.id, books.findByFilter()!!.id)
    }

    @Test
    fun findAllGivesEveryMatch() {
        // A second "Dune" row is added, so the filtered findAll must return both, and the
        // unfiltered one returns all three rows in insertion order.
        books.save(Book().setTitle("Dune").setPages(10))
        assertEquals(listOf("Dune", "Dune"), titles(books.findAll(mapOf("title" to "Dune"))))
        assertEquals(listOf("Dune", "Emma", "Dune"), titles(books.findAll()))
    }

    @Test
    fun saveWithoutIdInsertsAndSetsTheId() {
        assertTrue(dune.id > 0)
        // The two saves in seed run one after the other, so emma's id is exactly one more than
        // dune's.
        assertEquals(dune.id + 1, emma.id)
        assertEquals("Frank Herbert", books.find(dune.id)!!.getAuthorName())
    }

    @Test
    fun saveWithIdUpdatesTheEntitysRow() {
        // Passing the id as a string makes save update emma's row, so findAll still holds two
        // rows, with the new title and pages.
        books.save(emma.setPages(500).setTitle("Emma!"), emma.id.toString())
        assertEquals(listOf("Dune" to 412, "Emma!" to 500), books.findAll().map { it.getTitle() to it.getPages() })
    }

    @Test
    fun deleteRemovesTheRowAndRefusesAnUnsavedEntity() {
        books.delete(dune)
        assertEquals(listOf("Emma"), titles(books.findAll()))
        // An unsaved Book keeps id 0, and delete refuses it with this message.
        assertEquals("Entity ID must not be null", assertThrows<Exception> { books.delete(Book()) }.message)
    }

    @Test
    fun getConnectionGivesAnOpenConnection() {
        assertTrue(books.getConnection()!!.isValid(1))
    }

    @Test
    fun findsRefuseARepositoryWithoutTableOrEntityClass() {
        // Subclass init blocks run after BookRepository's init, so these blanks replace the values
        // it set.
        val noTable = object : BookRepository() { init { tableName = "" } }
        val noClass = object : BookRepository() { init { entityClassName = "" } }
        assertTrue(assertThrows<Exception> { noTable.find(1) }.message!!.startsWith("Table Name needs to be set"))
        assertTrue(assertThrows<Exception> { noClass.findAll() }.message!!.startsWith("Entity Class Name needs to be set"))
    }

    @Test
    fun saveAndDeleteRefuseWhatIsNotAnEntityOrHasAnotherPropertyType() {
        // String does not extend AbstractEntity, so save and delete refuse it; tableName is set so
        // that this is the check that fails.
        val strings = object : AbstractMySqlRepository<String>("localhost", "3306", "root", "", "mysql", "test") {
            init { tableName = BOOK_TABLE }
        }
        val notEntity = "Generic entity must originally extend from AbstractEntity"
        assertEquals(notEntity, assertThrows<Exception> { strings.save("Dune") }.message)
        assertEquals(notEntity, assertThrows<Exception> { strings.delete("Dune") }.message)
        val weighed = object : AbstractMySqlRepository<Weighed>("localhost", "3306", "root", "", "mysql", "test") {
            init { tableName = BOOK_TABLE; entityClassName = Weighed::class.java.name }
        }
        assertEquals("Unrecognised type for property", assertThrows<Exception> { weighed.save(Weighed()) }.message)
    }

    @Test
    fun externalColumnsAreNotMapped() {
        // Naming author_name as external leaves that property at Book's default of "" while title
        // is still mapped.
        val external = object : BookRepository() { init { externalColumnList = listOf("author_name") } }
        val found = external.find(dune.id)!!
        assertEquals("Dune" to "", found.getTitle() to found.getAuthorName())
    }

    @Test
    fun camelToSnakeCaseSplitsAtEachCapital() {
        assertEquals("user_id", camelToSnakeCase("userId"))
        // A leading capital adds no leading underscore.
        assertEquals("author_name", camelToSnakeCase("AuthorName"))
    }
}
