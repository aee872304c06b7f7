/*
 * Declares the Sieve calls that push a job and poll its status, both authenticated by the
 * X-API-Key header.
 */
package xyz.quadaro.mmaudiosfx

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface SieveApi {
    @POST("push")
    suspend fun pushJob(
        @Header("X-API-Key") apiKey: String,
        @Body request: SievePushRequest
    ): Response<SieveJobResponse>

    /**
     * Non-2xx replies come back as a Response rather than an exception.
     */
    @GET("jobs/{job_id}")
    suspend fun getJobStatus(
        @Header("X-API-Key") apiKey: String,
        @Path("job_id") jobId: String
    ): Response<SieveJobStatus>
}
