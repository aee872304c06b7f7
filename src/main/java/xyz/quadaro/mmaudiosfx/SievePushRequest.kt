/*
 * Forms the push body: the function name plus its inputs.
 */
package xyz.quadaro.mmaudiosfx

data class SievePushRequest(
    val function: String,
    val inputs: SieveInputs
)
