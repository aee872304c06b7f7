/*
 * Holds the job inputs; Gson uses the property names as JSON keys and omits a null prompt_file.
 */
package xyz.quadaro.mmaudiosfx

data class SieveInputs(
    val zip_file: FileUrl,
    val prompt: String,
    val negative_prompt: String,
    val seed: Int = -1,
    val num_steps: Int = 50,
    val cfg_strength: Double = 4.5,
    val duration: Int = 12,
    val max_workers: Int = 20,
    val batch_size: Int = 20,
    val prompt_file: FileUrl? = null
)
