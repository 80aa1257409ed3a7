/*
 * Refreshes the app's offline content from a server manifest. checkForNewContent fetches the
 * manifest through CacheDownloader, which wraps the response's ETag and body in a
 * CacheManifestFile. If the ETag differs from the current cache folder name, or the refresh is
 * forced, each manifest row is copied from the current cache or downloaded into cacheTemp.
 * sendFinished then reports the result, with the server ETag as the new folder name, to the
 * application and as a CACHE_UPDATED broadcast.
 */
package se.jalnevio.app

import android.content.Intent

import java.io.BufferedReader
import java.io.InputStreamReader

import se.jalnevio.app.common.CookieHelper
import se.jalnevio.app.common.Logger

class ManifestCacheDownloader
(private var app: JalnevioApplication, cacheStorage: CacheStorageInterface) {

    private var mCacheStorage: CacheStorageInterface = cacheStorage
    private val mCacheDownloader: CacheDownloader
    // Set when checkForNewContent starts, and cleared when the manifest is up to date or in
    // sendFinished.
    var isRefreshing: Boolean = false

    // Becomes false on the first failed copy or store. Later rows are then skipped, but the loop
    // still completes and reports failure.
    private var mCacheSuccess: Boolean = false
    private val logTag = javaClass.name

    init {
        mCacheDownloader = CacheDownloader(app)
    }

    // Runs the manifest request and all file transfers synchronously on the calling thread.
    fun checkForNewContent(force: Boolean) {

        mCacheSuccess = true
        isRefreshing = true

        val currentCacheFolderName = app.currentCacheFolderName

        // A forced refresh passes "forcedRefresh" as the eTag argument instead of the folder name,
        // and isUpdated compares the server ETag with that same name.
        val nameToUse = if (force) "forcedRefresh" else currentCacheFolderName
        val serverManifest = mCacheDownloader.getManifest(nameToUse)

        try {
            // check if cache is same
            if (!serverManifest.isUpdated && !force) {
                isRefreshing = false
                Logger.i(logTag, "=== CACHE MANIFEST IS UP TO DATE === ")
                return
            }

            Logger.i(logTag, "=== CACHE MANIFEST IS NEW ${serverManifest.serverETag} has ${currentCacheFolderName} === ")

            // go through cache version entries an store files
            for (manifestRow in serverManifest.entries) {
                if (mCacheSuccess) {
                    // Rows the current cache already holds are copied rather than downloaded.
                    // contentExist receives the whole row, and both branches write into cacheTemp.
                    if (mCacheStorage.contentExist(currentCacheFolderName, manifestRow)) {
                        Logger.i(logTag, "=== COPY EXISTING CONTENT ${manifestRow.url} === ")
                        mCacheSuccess = mCacheStorage.copyContent(currentCacheFolderName, manifestRow, "cacheTemp")

                    } else {
                        Logger.i(logTag, "=== DOWNLOAD CHANGED CONTENT ${manifestRow.url} === ")
                        val downloadedContent = mCacheDownloader.downloadFile(manifestRow)
                        if (downloadedContent != null) {
                            mCacheSuccess = mCacheStorage.putContent("cacheTemp", manifestRow, downloadedContent)
                        }
                    }
                }
            }

            // The server ETag becomes the new cache folder name.
            sendFinished(mCacheSuccess, serverManifest.serverETag)
        }
        catch (t: Throwable) {
            // A malformed manifest row or a storage exception ends the refresh as a failure, still
            // reported with the server ETag.
            t.printStackTrace()
            sendFinished(false, serverManifest.serverETag)
        }

    }

    inner class CacheDownloader(private val app: JalnevioApplication) {

        /**
         * Downloads a file.
         */
        fun downloadFile(entry: ManifestCacheDownloader.CacheManifestFile.CacheManifestEntry): HttpInterface.Response {
            return downloadFile(entry.url, "")
        }

        /**
         * Downloads the manifest
         */
        fun getManifest(currentCacheVersion: String): CacheManifestFile {
            // The current cache version goes in as the eTag argument, and CacheManifestFile later
            // compares it with the ETag that comes back.
            val response = downloadFile("https://cards.example/cardsvc/app-manifest", currentCacheVersion)
            return CacheManifestFile(app, response, currentCacheVersion)
        }

        private fun downloadFile(url: String, eTag: String): HttpInterface.Response {

            // Cookies stored for this url are passed to the HTTP interface on every request.
            val rawCookieHeader = CookieHelper.getRawCookieHeader(url)
           return app.getHttpInterface(rawCookieHeader).getResponse(url, eTag)
        }
    }

    // Wraps one manifest response. Reading entries consumes and closes the body reader, so the row
    // list can be read only once.
    inner class CacheManifestFile(var app: JalnevioApplication, response: HttpInterface.Response?, private var mCurrentCacheVersion: String) {
        var serverETag: String? = null
        private var mContent: BufferedReader? = null // manifest content delivered?
        private val mResponseCode: Int

        /**
         * Example: current version "v1" and ETag "v2" give true. A missing ETag header yields "",
         * which gives false, and so does an ETag equal to the current version.
         */
        val isUpdated: Boolean
            get() = serverETag != null && !serverETag!!.isEmpty() && mCurrentCacheVersion != serverETag

        val entries: List<CacheManifestEntry>
            get() {
                val entries = ArrayList<CacheManifestEntry>()
                try {
                    // A malformed row or a read error throws here, and the refresh fails.
                    mContent?.forEachLine { entries.add(CacheManifestEntry(it)) }
                }
                catch (t: Throwable) {
                    t.printStackTrace()
                    throw t
                }

                return entries
            }

        init {
            if (response != null) {
                mContent = BufferedReader(InputStreamReader(response.content))
                // getSingleHeader returns an empty string when the header is absent.
                serverETag = response.getSingleHeader(HttpInterface.HEADER_ETAG)
                mResponseCode = response.responseCode
            } else {
                mResponseCode = 0
            }
        }

        inner class CacheManifestEntry(manifestRow: String) {

            val versionId: String
            val url: String

            init {
                // Rows have the form versionId|url, and any columns after the second are ignored.
                // A row without the separator, including an empty line, throws
                // IndexOutOfBoundsException.
                val cols = manifestRow.split("|")
                versionId = cols[0]
                url = cols[1]
            }


        }
    }


    // Notifies the application first, then broadcasts to this package only. Nothing is sent when
    // the folder name is null, but isRefreshing is still cleared.
    private fun sendFinished(success: Boolean, newCacheFolderName: String?) {

        Logger.i(logTag, "=== CACHE " + (if (success) "OK" else "FAILED") + " === Broadcasting")
        isRefreshing = false

        if (newCacheFolderName != null) {
            val intent = Intent()
            intent.setPackage(app.packageName)
            intent.action = "se.jalnevio.app.CACHE_UPDATED"
            intent.putExtra("SUCCESS", success)
            app.onCacheUpdate(success, newCacheFolderName)
            app.sendBroadcast(intent)
        }
    }
}
