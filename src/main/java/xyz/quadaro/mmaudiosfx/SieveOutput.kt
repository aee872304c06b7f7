/*
 * Holds one job output, with an optional url and nested data list.
 */
package xyz.quadaro.mmaudiosfx

data class SieveOutput(val url: String?, val data: List<SieveInnerData>?)
