/*
 * Holds an account's apiId, email and signupAt strings; toString labels them apiid and signup_at.
 */
package app.api

data class AccountInfo(
    val apiId: String,
    val email: String,
    val signupAt: String
) {
    override fun toString(): String {
        return "AccountInfo(apiid=$apiId, email=$email, signup_at=$signupAt)"
    }
}
