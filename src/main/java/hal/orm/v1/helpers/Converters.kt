package hal.orm.v1.helpers

fun camelToSnakeCase(value: String): String {
    // Matches an uppercase letter preceded by any letter, so a leading capital gets no underscore
    val regex = "(?<=[a-zA-Z])[A-Z]".toRegex()
    // "userId" becomes "user_id"; each capital in a run splits, so "URLPath" becomes "u_r_l_path".
    return value.replace(regex) { "_${it.value}"}.lowercase()
}
