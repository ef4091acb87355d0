/*
 * Adds no members, so subclasses implement id and setId themselves.
 */
package hal.orm.v1.entities

abstract class AbstractEntity<out EntityType>: EntityInterface<EntityType> {


}
