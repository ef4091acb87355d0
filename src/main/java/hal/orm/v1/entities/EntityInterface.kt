/*
 * Entity contract: a read-only integer id, plus setId returning EntityType.
 */
package hal.orm.v1.entities

interface EntityInterface<out EntityType> {

    val id: Int
    fun setId(id: Int): EntityType
}
