/*
 * Lookup, listing, save and delete contract for entity repositories; filters default to empty and
 * save's id to null.
 */
package hal.orm.v1

interface RepositoryInterface<EntityType> {

    fun find(id: Int): EntityType?
    fun findByFilter(filter: Map<String, String> = emptyMap()): EntityType?
    fun findAll(filter: Map<String, String> = emptyMap()): List<EntityType>
    fun save(entity: EntityType, id: String? = null)
    fun delete(entity: EntityType)
}
