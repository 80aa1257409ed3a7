/*
 * Declares the two backend endpoints as a Retrofit interface, along with the Gson-mapped bodies
 * they exchange. getAppData sends an Authorization header and returns AppdataResponse, whose
 * member carries the values AppDataHelper stores. sendAppLog posts an AppLogData body and gets
 * back an empty AppLogResponse. The SerializedName annotations map the snake_case JSON keys to the
 * Kotlin properties.
 */
package se.jalnevio.app.api

import com.google.gson.annotations.SerializedName
import retrofit.http.Body
import retrofit.http.GET
import retrofit.http.Header
import retrofit.http.POST

interface RestApiService {

    companion object {
        const val URL_API_REST_APPDATA = "/app/appdata"
        const val URL_API_REST_APPLOG = "/app/applog"
    }

    /**
     * Both methods return the body type directly rather than taking a Callback, so Retrofit runs
     * them synchronously.
     */
    @GET(URL_API_REST_APPDATA)
    fun getAppData(@Header("Authorization") authorizationToken:String?):AppdataResponse

    @POST(URL_API_REST_APPLOG)
    fun sendAppLog(@Body logData:AppLogData):AppLogResponse


    class AppdataResponse {
        @SerializedName("error")
        var error: String? = null
            /**
             * Private setters leave these fields to be filled only by Gson through reflection.
             */
            private set

        @SerializedName("member")
        var member: AppdataMember? = null
            private set
    }

    class AppdataMember {
        @SerializedName("uid")
        var uid: String? = null
            private set

        @SerializedName("member_type")
        var memberType: String? = null
            private set

        @SerializedName("jalnevio_id")
        var jalnevioId: String? = null
            private set

        @SerializedName("start_url")
        var startUrl: String? = null
            private set

        @SerializedName("theme_color")
        var themeColor: String? = null
            private set

        @SerializedName("valid_to")
        var validTo: String? = null
            private set

        /**
         * JSON object keys arrive as strings, and Gson converts them to Int keys for this map.
         */
        @SerializedName("flags")
        private var flags: HashMap<Int,String>? = null

        /**
         * Returns the stored value when the map holds the key, otherwise defaultResult. For
         * example, with flags {3:"on"}, getFlag(3,"off") gives "on" and getFlag(4,"off") gives
         * "off". A key mapped to null returns null, not the default.
         */
        fun getFlag(flag:Int, defaultResult:String?):String? {
            flags?.let {
                if ( it.containsKey(flag) ) {
                    return it[flag]
                }
            }

            return defaultResult
        }
    }

    /**
     * Serves both as the queued work payload in ApiService and as the POST body. Gson leaves null
     * fields out of the JSON by default.
     */
    class AppLogData {
        @SerializedName("type")
        var type:String? = null

        @SerializedName("action")
        var action:String? = null

        @SerializedName("severity")
        var severity:String? = null

        @SerializedName("method")
        var method:String? = null

        @SerializedName("message")
        var message:String? = null

        @SerializedName("detail")
        var detail:String? = null

        @SerializedName("attributes")
        var attributes:HashMap<String,String>? = null

        @SerializedName("uid")
        var uid:String? = null

        @SerializedName("endpoint_id")
        var endpointId:String? = null

        @SerializedName("app_os")
        var appOs:String? = null

        @SerializedName("app_version")
        var appVersion:String? = null
    }

    /**
     * Empty class, so nothing is read from the log response body.
     */
    class AppLogResponse
}
