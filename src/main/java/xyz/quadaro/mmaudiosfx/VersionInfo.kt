package xyz.quadaro.mmaudiosfx

/**
 * Field names match the JSON keys as Gson reads them.
 */
data class VersionInfo(
    val latest_version: String,
    val maintenance_mode: Boolean,
    val maintenance_message: String,
    val download_url: String
)
