/*
 * Sample entity with Jackson-named JSON fields; id sits outside the constructor and defaults to 0.
 */
package hal.orm.v1

import com.fasterxml.jackson.annotation.JsonProperty
import kotlinx.serialization.Serializable

@Serializable
data class TestData(
    @JsonProperty("title")
    val title: String,
    @JsonProperty("status")
    val status: String
) {
    @JsonProperty("id")
    var id: Int = 0
}
