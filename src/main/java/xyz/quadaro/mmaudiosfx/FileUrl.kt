package xyz.quadaro.mmaudiosfx

/**
 * Sieve takes a file input as an object with its url.
 */
data class FileUrl(val url: String)
