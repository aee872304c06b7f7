/*
 * Holds a polled job's id, status and nullable list of outputs.
 */
package xyz.quadaro.mmaudiosfx

data class SieveJobStatus(val id: String, val status: String, val outputs: List<SieveOutput>?)
