package xyz.quadaro.mmaudiosfx

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The app's own backend. Both calls return Response, so a non-2xx status does not throw.
 */
interface BackendApi {
    @GET("version")
    suspend fun getVersionInfo(): Response<VersionInfo>

    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Response<LoginResponse>
}
