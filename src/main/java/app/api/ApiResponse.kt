package app.api

/**
 * Failure shortcut: isSuccess defaults to false and data to null, so a failure gives only
 * errorMessage (and status). success and message read the same values.
 */
data class ApiResponse<T>(
    val status: Int = 0,
    val data: T? = null,
    val errorMessage: String = "",
    val isSuccess: Boolean = false
) {
    val success: Boolean get() = isSuccess
    val message: String get() = errorMessage

    override fun toString(): String {
        return "ApiResponse(success=$success, data=$data, message=$message, status=$status)"
    }
}
