package app.api

data class ApiResponse(
    val success: Boolean,
    val data: Any?,
    val message: String,
    val status: Int
) {
    /**
     * Failure shortcut: success is false and data null, so only message and status are given.
     */
    constructor(message: String, status: Int) : this(
        success = false,
        data = null,
        message = message,
        status = status
    )

    override fun toString(): String {
        return "ApiResponse(success=$success, data=$data, message=$message, status=$status)"
    }
}
