/*
 * Holds one nested output entry whose url may be null.
 */
package xyz.quadaro.mmaudiosfx

data class SieveInnerData(val url: String?)
