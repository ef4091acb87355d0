/*
 * Maps database rows to entity objects and writes entities back, building SQL at run time from the
 * setter methods that reflection finds on the entity class. A subclass must set tableName,
 * entityClassName and entityClassInvokeable before any query, and may list columns in
 * externalColumnList that reading should skip. Each public operation opens a connection lazily
 * through makeConnection and ends with closeConnection, so no connection outlives a call. Writes
 * go add/update → parseEntityMethods → saveData, which share the sql and insertData fields, so one
 * write must finish before another starts on the same instance.
 */
package hal.orm.v1.repositories

import hal.orm.v1.RepositoryInterface
import hal.orm.v1.entities.AbstractEntity
import hal.orm.v1.helpers.camelToSnakeCase
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement.RETURN_GENERATED_KEYS
import java.util.Properties
import kotlin.reflect.KFunction0

abstract class AbstractMySqlRepository<EntityType: Any>(
    private val dbHost: String,
    private val dbPort: String,
    private val dbUsername: String,
    private val dbPassword: String,
    private val dbType: String,
    private val dbSchema: String,
) : RepositoryInterface<EntityType> {

    /**
     * Null whenever no call is in progress; closeConnection resets it so the next operation opens
     * a fresh connection.
     */
    private var connection: Connection? = null
    /**
     * Statement text built up piece by piece during add and update, then read by
     * parseEntityMethods for its duplicate check and by saveData to prepare the statement.
     */
    private var sql: String = ""
    /**
     * Placeholder list of an INSERT, grown to one "?, " per column that parseEntityMethods
     * appends.
     */
    private var insertData: String =""
    protected var tableName: String = ""
    protected var entityClassName: String = ""
    /**
     * Factory for a blank entity; find and findByFilter pass its result to mapToEntity, which
     * throws if it is null, and findAll throws directly.
     */
    protected var entityClassInvokeable: KFunction0<EntityType>? = null
    /**
     * Column names, in the lowercased snake_case form mapToEntity derives, whose setters are not
     * filled from the result set.
     */
    protected var externalColumnList: List<String> = emptyList()

    /**
     * The returned connection is closed and dropped by the next repository operation that ends in
     * closeConnection.
     */
    public fun getConnection() : Connection? {
        if (this.connection == null) {
            this.makeConnection()
        }

        return this.connection
    }

    /**
     * Selects by primary key and maps only the first row; with no matching row the result is null.
     */
    override fun find(id: Int): EntityType? {
        if (this.connection == null) {
            this.makeConnection()
        }

        if (this.tableName == "") {
            throw Exception("Table Name needs to be set in repository: " + this::class.java)
        }

        if (this.entityClassName == "") {
            throw Exception("Entity Class Name needs to be set in repository: " + this::class.java)
        }

        var sql = """
            SELECT * FROM `$dbSchema`.`$tableName` WHERE `id` = ?
        """.trimIndent()

        val stmt: PreparedStatement = this.connection!!.prepareStatement(sql, RETURN_GENERATED_KEYS)

        stmt.setInt(1, id)

        val result = stmt.executeQuery() ?: return null
        var entity:EntityType? = null

        if (result.next()) {
            val classDetails =
                Class.forName(this.entityClassName)
            entity = entityClassInvokeable?.invoke()
            this.mapToEntity(entity, classDetails, result)
        }
        this.closeConnection()
        return entity
    }

    /**
     * For filter {"name" to "a", "role" to "b"} the text becomes "... WHERE name = ? AND role = ?
     * AND ", and the substring cuts the trailing " AND " (5 characters). Keys go into the text as
     * written; values are bound.
     */
    override fun findByFilter(filter: Map<String, String>): EntityType? {
        if (this.connection == null) {
            this.makeConnection()
        }

        if (this.tableName == "") {
            throw Exception("Table Name needs to be set in repository: " + this::class.java)
        }

        if (this.entityClassName == "") {
            throw Exception("Entity Class Name needs to be set in repository: " + this::class.java)
        }

        var sql = """
            SELECT * FROM `$dbSchema`.`$tableName`
        """.trimIndent()
        if (filter.isNotEmpty()) {
            sql += " WHERE "
            for (entry in filter) {
                sql += "${entry.key} = ? AND "
            }
            sql = sql.substring(0, sql.length - 5)
        }

        val stmt: PreparedStatement = this.connection!!.prepareStatement(sql, RETURN_GENERATED_KEYS)

        // Values are bound as strings in the map's iteration order, the same order the
        // placeholders were written in.
        if (filter.isNotEmpty()) {
            var count = 1
            for (entry in filter) {
                stmt.setString(count, entry.value)
                count++
            }
        }

        val result = stmt.executeQuery() ?: return null
        var entity:EntityType? = null

        // Only the first row is mapped; extra matches are ignored.
        if (result.next()) {
            val classDetails =
                Class.forName(this.entityClassName)
            entity = entityClassInvokeable?.invoke()
            this.mapToEntity(entity, classDetails, result)
        }
        this.closeConnection()
        return entity
    }

    /**
     * Maps each row into a new entity from the factory; a query with no rows returns an empty
     * list.
     */
    override fun findAll(filter: Map<String, String>): MutableList<EntityType> {
        if (this.connection == null) {
            this.makeConnection()
        }

        if (this.tableName == "") {
            throw Exception("Table Name needs to be set in repository: " + this::class.java)
        }

        if (this.entityClassName == "") {
            throw Exception("Entity Class Name needs to be set in repository: " + this::class.java)
        }

        var sql = """
            SELECT * FROM `$dbSchema`.`$tableName`
        """.trimIndent()
        if (filter.isNotEmpty()) {
            sql += " WHERE "
            for (entry in filter) {
                sql += "${entry.key} = ? AND "
            }
            sql = sql.substring(0, sql.length - 5)
        }

        val stmt: PreparedStatement = this.connection!!.prepareStatement(sql, RETURN_GENERATED_KEYS)

        if (filter.isNotEmpty()) {
            var count = 1
            for (entry in filter) {
                stmt.setString(count, entry.value)
                count++
            }
        }

        val result = stmt.executeQuery()

        var entity:EntityType? = null
        val returnList = mutableListOf<EntityType>()
        while (result!!.next()) {
            val classDetails =
                Class.forName(this.entityClassName)
            entity = entityClassInvokeable?.invoke() ?: throw Exception("Entity Class must not be null")
            this.mapToEntity(entity, classDetails, result)
            returnList.add(entity)
        }

        this.closeConnection()
        return returnList
    }

    /**
     * The id argument only chooses the path: null inserts, anything else updates using the id
     * stored on the entity.
     */
    override fun save(entity: EntityType, id: String?) {
        if (entity !is AbstractEntity<*>) {
            throw Exception("Generic entity must originally extend from AbstractEntity")
        }
        return when (id) {
            null -> this.add(entity)
            else -> this.update(entity)
        }

    }

    override fun delete(entity: EntityType) {
        if (entity !is AbstractEntity<*>) {
            throw Exception("Generic entity must originally extend from AbstractEntity")
        }

        if (this.connection == null) {
            this.makeConnection()
        }

        val sql = "DELETE FROM `$dbSchema`.`$tableName` WHERE id = ?"
        val stmt: PreparedStatement = this.connection!!.prepareStatement(sql, RETURN_GENERATED_KEYS)
        val entityId = entity.id
        // An id of 0 marks an entity that was never saved, so there is no row to delete.
        if (entityId == 0) {
            throw Exception("Entity ID must not be null")
        }

        stmt.setInt(1, entityId)
        stmt.execute()
        this.closeConnection()
    }

    /**
     * For non-null fields name and age the pieces become "INSERT INTO `s`.`t` (name, age, " and "
     * VALUES (?, ?, "; both lose their trailing ", " and are joined as "(name, age)  VALUES (?,
     * ?)".
     */
    protected fun add(entity: EntityType) {
        if (entity !is AbstractEntity<*>) {
            throw Exception("Generic entity must originally extend from AbstractEntity")
        }
        this.sql = """
            INSERT INTO `$dbSchema`.`$tableName` (
        """.trimIndent()
        this.insertData = " VALUES ("

        val dataValues = this.parseEntityMethods(entity, "add")

        insertData = insertData.substring(0, insertData.length - 2)
        sql = sql.substring(0, sql.length - 2)
        insertData += ")"
        sql = "${sql}) $insertData"
        val rs = this.saveData(entity, dataValues)

        // Set the new ID on the entity
        if (rs.next()) {
            val lastInsertedId = rs.getInt(1)
            entity.setId(lastInsertedId)
        }
        this.closeConnection()
    }

    /**
     * Yields "UPDATE `s`.`t` SET name = ?, age = ? WHERE id = ?"; saveData binds the entity id at
     * the position after the field values.
     */
    protected fun update(entity: EntityType) {
        if (entity !is AbstractEntity<*>) {
            throw Exception("Generic entity must originally extend from AbstractEntity")
        }
        this.sql = """
            UPDATE `$dbSchema`.`$tableName` SET 
        """.trimIndent()

        val dataValues = this.parseEntityMethods(entity, "update")

        sql = sql.substring(0, sql.length - 2)
        sql = "$sql WHERE id = ?"
        this.saveData(entity, dataValues)
        this.closeConnection()
    }

    /**
     * Each declared method whose signature string contains "set" is cut down to its name and
     * parameter type by removing the modifiers, return type, " int" and ")", then split at "(".
     * For a setter "setName" the field is "Name" and the getter "getName" is called on the entity.
     * Values are collected in declaredMethods order, matching the order of the placeholders
     * appended to sql, which saveData relies on.
     */
    private fun parseEntityMethods(entity: AbstractEntity<*>, type: String): MutableList<Any> {
        val methodList = Class.forName(this.entityClassName).declaredMethods

        val dataValues = mutableListOf<Any>()
        val fields = mutableListOf<String>()
        for (method in methodList) {
            if (method.toString().contains("set")) {
                val callableMethod = method.toString().replace(" int", "")
                    .replace("public final ${this.entityClassName} ${this.entityClassName}.", "")
                    .replace("public ${this.entityClassName} ${this.entityClassName}.", "")
                    .replace("public java.lang.Object ${this.entityClassName}.", "")
                    .replace("public java.lang.object ${this.entityClassName}.", "")
                    .replace(")", "")

                val methodData = callableMethod.split("(")

                val field = methodData[0].replace("set", "")

                // A setter can appear more than once among declared methods, for example with a
                // different return type, so repeated field names are skipped.
                if (fields.contains(field)) {
                    // each field is handled only once
                    continue
                }

                fields.add(field)

                val getMethod = methodData[0].replace("set", "get")
                val data = Class.forName(this.entityClassName)
                    .getMethod(getMethod).invoke(entity)

                // Null getter results are left out, so the column is not written: an insert leaves
                // it to the database default and an update keeps the stored value.
                if (data != null && !this.sql.contains(" " + camelToSnakeCase(field) + ",")) {
                    dataValues.add(data)
                    when (type) {
                        "add" -> {
                            this.sql += camelToSnakeCase(field) + ", "
                            this.insertData += "?, "
                        }
                        "update" -> this.sql += camelToSnakeCase(field) + " = ?, "
                        else -> {
                            throw Exception("Unrecognised parse type")
                        }
                    }
                }
            }
        }

        return dataValues
    }

    /**
     * Binds the values collected by parseEntityMethods into the statement held in sql, by position
     * starting at 1.
     */
    private fun saveData(entity: AbstractEntity<*>, dataValues: MutableList<Any>) : ResultSet {
        if (this.connection == null) {
            this.makeConnection()
        }

        val stmt: PreparedStatement = this.connection!!.prepareStatement(this.sql, RETURN_GENERATED_KEYS)
        var counter = 1
        for (value in dataValues) {
            // Only Kotlin String and Int values are supported; any other property type aborts the
            // write before the statement runs.
            when (value::class.simpleName?.replace(" ", "")) {
                "String" -> {
                    stmt.setString(counter, value.toString())
                }
                "Int" -> {
                    stmt.setInt(counter, value as Int)
                }
                else -> {
                    throw Exception("Unrecognised type for property")
                }
            }
            counter++
        }

        // on an update we also need to pass the id to the query (if it is an entity having already been saved, id would be 0 if new)
        if (entity.id != 0) {
            stmt.setInt(counter, entity.id)
        }
        stmt.execute()
        return stmt.generatedKeys
    }

    /**
     * Sets the id from column "id", then calls each setter with the column named by
     * camelToSnakeCase of the setter name without "set", lowercased. The signature string keeps
     * its parameter type here, so methodData[1] is "int" for int setters and the value is read
     * with getInt; every other setter is looked up with a String parameter and given getString.
     */
    protected fun mapToEntity(entity: Any?, classDetails: Class<*>, resultSet: ResultSet) {
        if (entity !is AbstractEntity<*>) {
            throw Exception("Generic entity must originally extend from AbstractEntity")
        }
        val methodList = classDetails.declaredMethods
        entity.setId(resultSet.getInt("id"))
        for (method in methodList) {
            if (method.toString().contains("set")) {
                val callableMethod = method.toString()
                    .replace("public final ${this.entityClassName} ${this.entityClassName}.", "")
                    .replace("public ${this.entityClassName} ${this.entityClassName}.", "")
                    .replace("public java.lang.Object ${this.entityClassName}.", "")
                    .replace(")", "")

                val methodData = callableMethod.split("(")

                var type: Class<*> = String::class.java
                val column = camelToSnakeCase(methodData[0].replace("set", "")).lowercase()
                if (this.externalColumnList.contains(column)) {
                    // external columns are not mapped
                    continue
                }
                var data: Any? = resultSet.getString(column)
                if (methodData[1] == "int") {
                    type = Int::class.javaPrimitiveType!!
                    data = resultSet.getInt(camelToSnakeCase(methodData[0].replace("set", "")).lowercase())
                }

                // getMethod finds only a public setter whose parameter is exactly String or
                // primitive int, matching the two cases above.
                val dynamicMethod = classDetails.getMethod(methodData[0], type)
                dynamicMethod.invoke(entity, data)
            }
        }
    }

    protected fun makeConnection() {
        val connectionProps = Properties()
        connectionProps.put("user", this.dbUsername)
        connectionProps.put("password", this.dbPassword)

        this.connection = DriverManager.getConnection(
            "jdbc:" + dbType + "://" + this.dbHost + ":" + this.dbPort + "/" + this.dbSchema,
            connectionProps
        )
    }

    protected fun closeConnection() {
        // Closing the connection also closes the statements and result sets created on it.
        this.connection?.close()
        this.connection = null
    }
}
