/*
 * Holds a login reply; user_id is nullable and success defaults to true.
 */
package xyz.quadaro.mmaudiosfx

data class LoginResponse(val message: String, val user_id: Int?, val success: Boolean = true)
