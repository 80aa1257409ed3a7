/*
 * Keeps cached web resources on disk under basePath, with one subdirectory per named container.
 * Each URL maps to a content file named by the SHA-1 hex of the URL and a sibling ".info" file
 * that holds the mime type and encoding, the version id and the ETag. putContent stores a
 * downloaded response through putFile, and contentExist reads the ".info" file back through
 * Metadata to compare version ids with a manifest entry. getContent rebuilds a WebResourceResponse
 * from the same two files. copyContent, renameContainer, deleteContainer and deleteAllBut let
 * callers move single entries between containers and replace or prune whole containers.
 */
package se.jalnevio.app.impl

import android.util.Base64
import android.webkit.WebResourceResponse

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import java.security.MessageDigest

import se.jalnevio.app.CacheStorageInterface
import se.jalnevio.app.HttpInterface
import se.jalnevio.app.ManifestCacheDownloader.CacheManifestFile
import se.jalnevio.app.common.Logger

class FileSystemCacheStorage(private val basePath: File) : CacheStorageInterface {

    private val logTag = javaClass.name

    init {
        // mkdir creates only the last path segment, so the parent of basePath must already exist;
        // its result is not checked.
        if (!basePath.exists()) basePath.mkdir()
    }

    override fun contentExist(currentCacheContentName: String, entry: CacheManifestFile.CacheManifestEntry): Boolean {
        val url = entry.url
        val containerDir = File(basePath, currentCacheContentName)

        val contentFile = File(containerDir, urlAsHash(url))
        val contentMetaFile = File(containerDir, urlAsHash(url) + ".info")

        val contentFileExists = contentFile.exists()
        val metaFileExists =  contentMetaFile.exists()
        // Metadata is built even when the ".info" file is missing; a failed open leaves versionId
        // as "", and the result is false anyway because metaFileExists is false.
        val fileMetadata = Metadata(contentMetaFile)
        // An entry counts as cached only when the stored version id equals the manifest's, e.g.
        // stored "7" and entry "7"; a new version on the server makes this false.
        val versionIdFromServerIsAvailable = fileMetadata.versionId == entry.versionId
        return contentFileExists && metaFileExists && versionIdFromServerIsAvailable
    }

    override fun getContent(containerName: String, url: String): WebResourceResponse? {
        // Only card service resources are served from the cache
        if (!url.contains("https://jalnevio.com/cardsvc/card")) return null

        val containerDir = File(basePath, containerName)

        val contentFile = File(containerDir, urlAsHash(url))
        val contentMetaFile = File(containerDir, urlAsHash(url) + ".info")

        return if (contentFile.exists() && contentMetaFile.exists()) {
            try {
                // This stream is handed to the WebResourceResponse unclosed, because the WebView
                // reads the body from it later.
                val inputStream = FileInputStream(contentFile)

                val metaInputStream = FileInputStream(contentMetaFile)
                val inFile = BufferedInputStream(metaInputStream)
                val mimeSb = StringBuffer("")
                val buffer = ByteArray(1)
                while (inFile.read(buffer) != -1) {
                    mimeSb.append(String(buffer))
                }
                // Only the first metadata line is used. "text/html;utf-8\n7\netag" gives
                // ["text/html", "utf-8"]. A line without ';' makes metaContent[1] throw, which the
                // catch turns into a null response.
                val metaContent = mimeSb.toString().split("\n")[0].split(";")
                inFile.close()
                WebResourceResponse(metaContent[0], metaContent[1], inputStream)
            } catch (e: Throwable) {
                Logger.e(logTag, "getContent($containerName, $url) error: ${e.message}")
                e.printStackTrace()
                null
            }
        } else null
    }

    private fun putFile(
        containerName: String,
        url: String,
        mimeType: String,
        encoding: String,
        versionId: String?,
        eTag: String?,
        data: InputStream?
    ): Boolean {
        val containerDir = File(basePath, containerName)
        // The result is ignored; if the directory already exists this does nothing.
        containerDir.mkdir()

        val contentFile = File(containerDir, urlAsHash(url))
        val contentMetaFile = File(containerDir, urlAsHash(url) + ".info")

        return try {
            val fileOutputStream = FileOutputStream(contentFile)
            val destination = BufferedOutputStream((fileOutputStream))

            val buffer = ByteArray(1024)
            var length: Int
            // With null data an empty content file is written and the call still reports success.
            // use closes both streams, also when reading throws.
            destination.use {
                data?.run {
                    while (read(buffer).also { length = it } != -1) {
                        destination.write(buffer, 0, length)
                    }
                }
            }
            fileOutputStream.close()

            // Metadata layout: "<mime>;<encoding>\n<versionId>\n<eTag>"
            val metaWriter = FileOutputStream(contentMetaFile)
            val metaFile = OutputStreamWriter(metaWriter)
            // String.format writes a null versionId or eTag as the text "null", which Metadata
            // then reads back as that string.
            metaFile.append(String.format("%s;%s\n%s\n%s", mimeType, encoding, versionId, eTag))
            metaFile.close()
            metaWriter.close()

            true
        } catch (e: Throwable) {
            // A failure here can leave a partly written content or ".info" file behind; only the
            // false result signals it.
            Logger.e(logTag, "putContent($containerName, $url) error: ${e.message}")
            false

        }
    }

    override fun putContent(
        containerName: String,
        cacheEntry: CacheManifestFile.CacheManifestEntry,
        response: HttpInterface.Response
    ): Boolean {
        // The version id comes from the manifest entry and not from the response, and the ETag is
        // taken from the single "ETag" header.
        return putFile(
            containerName,
            cacheEntry.url,
            response.contentType,
            response.contentEncoding,
            cacheEntry.versionId,
            response.getSingleHeader("ETag"),
            response.content
        )
    }

    override fun renameContainer(oldName: String, newName: String): Boolean {
        // A single filesystem rename of the container directory; the result is whatever
        // File.renameTo reports.
        return File(basePath, oldName).renameTo(File(basePath, newName))
    }

    override fun deleteContainer(name: String): Boolean {
        val containerDir = File(basePath, name)
        return deleteRecursive(containerDir)
    }

    override fun deleteAllBut(name: String): Boolean {
        var result = true
        // listFiles returns null when basePath is not a readable directory, and that case is
        // treated as having no containers.
        val files = basePath.listFiles() ?: emptyArray()
        for (file in files) {
            // Names are compared ignoring case, so keeping "Live" also keeps "live". A failed
            // deletion sets the result to false, but the loop still goes on with the remaining
            // entries.
            if (!file.name.equals(name, true)) {
                if (!deleteRecursive(file)) result = false
            }
        }
        return result
    }

    private fun urlAsHash(url: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-1")
            val digest: ByteArray = md.digest(url.toByteArray(Charset.forName("UTF-8")))
            val hexString = StringBuffer()
            for (b in digest) {
                // Adding 0x100 before formatting and dropping the first character keeps a leading
                // zero. Byte 0x0a becomes 266, then "10a", then "0a". The 20 SHA-1 bytes therefore
                // give 40 hex characters.
                hexString.append(Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1))
            }
            return hexString.toString()
        } catch (e: Throwable) {
            // Fall back to a file-name-safe Base64 form of the URL
            return Base64.encodeToString(
                url.toByteArray(),
                Base64.URL_SAFE or Base64.NO_CLOSE or Base64.NO_WRAP or Base64.NO_PADDING
            )
        }
    }

    private fun deleteRecursive(item: File): Boolean {
        var result = true
        when {
            // A directory's children are deleted recursively, but the directory itself is left in
            // place. A path that is neither a file nor a directory, such as a missing one, returns
            // false.
            item.isFile -> result = item.delete()
            item.isDirectory -> {
                val files = item.listFiles() ?: emptyArray()
                for (file in files) {
                    if (!deleteRecursive(file)) result = false
                }
            }
            else -> result = false
        }
        return result
    }

    override fun copyContent(
        currentCacheContentName: String,
        entry: CacheManifestFile.CacheManifestEntry,
        cacheTemporaryContainer: String
    ): Boolean {
        val currentContainerDir = File(basePath, currentCacheContentName)
        val targetContainerDir = File(basePath, cacheTemporaryContainer)

        val contentFile = File(currentContainerDir, urlAsHash(entry.url))
        val contentMetaFile = File(currentContainerDir, urlAsHash(entry.url) + ".info")

        // The content file is copied first; the ".info" file is copied only if that succeeded,
        // because && stops at the first false.
        return copyFile(contentFile, targetContainerDir) && copyFile(contentMetaFile, targetContainerDir)

    }

    private fun copyFile(sourceFile: File, destinationFolder: File): Boolean {
        return try {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs()
            }
            val destinationFile = File(destinationFolder, sourceFile.name)
            // Any existing target is overwritten. A missing source makes copyTo throw, and the
            // catch reports that as false.
            sourceFile.copyTo(destinationFile, true)
            true
        } catch (e: Throwable) {
            Logger.e(logTag, "copyFile error: ${e.message}")
            false
        }
    }

    /**
     * Parses a ".info" file written by putFile into its fields. If the file cannot be opened,
     * every field stays "", so versionId never matches a non-empty manifest id.
     */
    inner class Metadata(contentMeta: File) {
        private var mContentType = ""
        private var mContentEncoding = ""
        private var mETag = ""
        var versionId: String = ""

        init {
            val fileInputStream: FileInputStream? = try {
                FileInputStream(contentMeta)
            } catch (e: Throwable) {
                null
            }
            fileInputStream?.run {
                val inFile = BufferedInputStream(this)
                val mimeSb = StringBuffer("")
                val buffer = ByteArray(1)
                try {
                    while (inFile.read(buffer) != -1) {
                        mimeSb.append(String(buffer))
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // The version id and ETag lines are optional and default to "" when the file has
                // fewer lines.
                val metaContent = mimeSb.toString().split("\n")
                val mime = metaContent[0].split(";")
                mContentType = mime[0]
                mContentEncoding = mime[1]
                versionId = if (metaContent.size > 1) metaContent[1] else ""
                mETag = if (metaContent.size > 2) metaContent[2] else ""
                try {
                    inFile.close()
                } catch (e: Throwable) {
                }
            }
        }
    }
}
