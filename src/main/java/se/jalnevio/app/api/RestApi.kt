/*
 * Wraps a Retrofit RestAdapter around the RestApiService interface and exposes blocking calls for
 * sending app logs and fetching app data. The constructor builds the adapter with an error
 * handler. A 401 response becomes UnauthorizedException; any other error is logged as a warning
 * and rethrown as a RuntimeException wrapping its cause. getInstance builds a new instance with a
 * fresh adapter on every call instead of reusing one.
 */
package se.jalnevio.app.api

import retrofit.RestAdapter
import se.jalnevio.app.common.Logger

class RestApi private constructor(endPoint:String) {
    private val mService:RestApiService


    init {

        val restAdapter = RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setErrorHandler { cause ->
                    if ( cause.response?.status == 401 ) {
                        UnauthorizedException()
                    } else {
                        Logger.w(tagName, cause.message ?: "")
                        RuntimeException(cause.cause)
                    }
                }
                .build()

        mService = restAdapter.create(RestApiService::class.java)

    }

    /**
     * Runs the request synchronously on the calling thread; the callers shown run it from a job
     * service or a worker thread.
     */
    fun sendAppLog(logType:String?, action:String?, severity:String?, method:String?, message:String?, detail:String?, attributes:HashMap<String,String>?, uid:String?, appVersion:String?):RestApiService.AppLogResponse {
        val data = RestApiService.AppLogData()
        data.endpointId = ""
        data.type = logType
        data.action = action
        data.severity = severity
        data.method = method
        data.message = message
        data.detail = detail
        data.attributes = attributes
        data.uid = uid
        data.appOs = platform
        data.appVersion = appVersion

        return mService.sendAppLog(data)
    }

    fun getAppData(accessToken:String?):RestApiService.AppdataResponse {
        // For example, the token "uid:42" becomes the header value "Bearer uid:42".
        val authorizationToken = "Bearer $accessToken"
        return mService.getAppData(authorizationToken)
    }

    inner class UnauthorizedException :RuntimeException()

    companion object {

        private const val platform = "android"
        private val tagName = RestApi::class.java.simpleName

        fun getInstance(): RestApi {
            return RestApi("https://api.studentcard.example/v1")
        }
    }
}
