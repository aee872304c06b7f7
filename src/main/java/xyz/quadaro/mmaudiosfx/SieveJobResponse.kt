/*
 * Holds the id and status returned when a job is pushed.
 */
package xyz.quadaro.mmaudiosfx

data class SieveJobResponse(val id: String, val status: String)
