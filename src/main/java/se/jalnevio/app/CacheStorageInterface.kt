/*
 * Defines storage for cached web content kept in named containers. Manifest entries are stored,
 * copied or checked within a container, served back by URL as WebResourceResponse, and whole
 * containers can be renamed, deleted, or all but one removed.
 */
package se.jalnevio.app

import android.webkit.WebResourceResponse

interface CacheStorageInterface {

    fun putContent(containerName: String, cacheEntry: ManifestCacheDownloader.CacheManifestFile.CacheManifestEntry, response: HttpInterface.Response): Boolean
    fun getContent(containerName: String, url: String): WebResourceResponse?
    fun contentExist(currentCacheContentName: String, entry: ManifestCacheDownloader.CacheManifestFile.CacheManifestEntry): Boolean
    fun deleteContainer(name: String): Boolean
    fun copyContent(currentCacheContentName: String, entry: ManifestCacheDownloader.CacheManifestFile.CacheManifestEntry, cacheTemporaryContainer: String) : Boolean
    fun renameContainer(oldName: String, newName: String): Boolean
    fun deleteAllBut(name: String) : Boolean
}
