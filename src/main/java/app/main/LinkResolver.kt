/*
 * Turns a video page link or a bare file code into a direct stream URL. It fetches the page over
 * OkHttp, parses it with Jsoup and follows /get_video redirects. The string entry points lead to
 * fetchVideoUrl, which loads the /v/ page and passes the Document to extractVideoUrl(Document).
 * That method tries four places in order and asks requestFinalUrl where each /get_video link ends.
 * fetchVideoInfo uses the same parse step and also reads the title and thumbnail. One shared
 * client follows redirects, and requestFinalUrl depends on that.
 */
package app.main

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.regex.Pattern

class LinkResolver {

    /**
     * Redirects must stay enabled. requestFinalUrl reads the last request's URL from the response,
     * and that URL only moves past /get_video when redirects are followed.
     */
    val httpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    suspend fun fetchVideoUrl(embedUrl: String, baseUrl: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Loads the player page with the given Referer and extracts the stream URL from it
            fun fetchWithReferer(pageUrl: String, referer: String): Result<String> {
                val request = Request.Builder()
                    .url(pageUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Referer", referer)
                    .build()

                // use closes the response on every path, including the early returns inside the
                // block.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return Result.failure(Exception("HTTP ${response.code}"))
                    val html = response.body?.string() ?: return Result.failure(Exception("Empty response"))
                    // The page URL is Jsoup's base URI, but extractVideoUrl makes sources absolute
                    // against baseUrl instead.
                    return extractVideoUrl(Jsoup.parse(html, pageUrl), baseUrl)
                }
            }

            try {
                val visibleUrl = embedUrl.replace("/e/", "/v/")

                // Try fetching with embed Referer first
                var result = fetchWithReferer(visibleUrl, embedUrl)
                // A second request is sent only when the first one fails, with the same page but
                // baseUrl as Referer.
                if (result.isSuccess) return@withContext result

                // Retry with main domain Referer if failed
                result = fetchWithReferer(visibleUrl, baseUrl)
                result
            } catch (e: Exception) {
                // HTTP errors come back as failures from fetchWithReferer, but network exceptions
                // thrown by execute end up here, and they skip the retry.
                Result.failure(e)
            }
        }

    suspend fun fetchVideoUrlInBackground(fileCode: String, baseUrl: String): Result<String> =
        withContext(Dispatchers.IO) {
            fetchVideoUrl(buildEmbedUrl(fileCode, baseUrl), baseUrl)
        }

    /** Extracts the stream URL of a /v/ or /e/ page link, or of a bare file code. */
    suspend fun extractVideoUrl(url: String, baseUrl: String): Result<String> =
        if (url.contains("/v/") || url.contains("/e/")) fetchVideoUrl(url, baseUrl)
        else fetchVideoUrlInBackground(url, baseUrl)

    /** Loads the video page once for the stream URL and the title and thumbnail it gives. */
    suspend fun fetchVideoInfo(url: String, baseUrl: String): Result<VideoInfo> =
        withContext(Dispatchers.IO) {
            // runCatching turns every thrown exception, including HTTP errors and a failed stream
            // lookup through getOrThrow, into a failed Result.
            runCatching {
                // A bare code such as abc123 becomes baseUrl/v/abc123. Page links are used with
                // /e/ swapped for /v/.
                val pageUrl = if (url.contains("/e/") || url.contains("/v/")) url.replace("/e/", "/v/")
                    else "$baseUrl/v/$url"
                val request = Request.Builder().url(pageUrl).header("Referer", baseUrl).build()
                val doc = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    // A missing body parses as an empty document, so the stream lookup below fails
                    // instead.
                    Jsoup.parse(response.body?.string() ?: "", pageUrl)
                }
                // The title falls back to the page title and is null when both are empty. The
                // thumbnail is null when no og:image attribute is found.
                VideoInfo(
                    extractVideoUrl(doc, baseUrl).getOrThrow(),
                    doc.select("meta[property=og:title]").attr("content").ifEmpty { doc.title() }.ifEmpty { null },
                    doc.select("meta[property=og:image]").attr("content").ifEmpty { null }
                )
            }
        }

    /**
     * Returns on the first usable source. Each src is made absolute with resolveUrl. A /get_video
     * link counts only if requestFinalUrl gives a URL, and links still holding /e/ are skipped so
     * the next source is tried.
     */
    fun extractVideoUrl(doc: Document, baseUrl: String): Result<String> {
        return try {
            // 1. #mainvideo src
            doc.getElementById("mainvideo")?.let { v ->
                v.attr("src").takeIf { it.isNotEmpty() }?.let { u ->
                    val resolved = resolveUrl(u, baseUrl)
                    // A /get_video link whose redirect check fails falls through to the next step
                    // instead of returning.
                    if (resolved.contains("/get_video")) {
                        requestFinalUrl(resolved)?.let { return Result.success(it) }
                    } else if (!resolved.contains("/e/") && !resolved.contains("/get_video")) {
                        return Result.success(resolved)
                    }
                }
            }

            // 2. .plyr__video-wrapper video src
            doc.select(".plyr__video-wrapper").firstOrNull()
                ?.select("video")?.firstOrNull()
                ?.attr("src")?.takeIf { it.isNotEmpty() }?.let { u ->
                    val resolved = resolveUrl(u, baseUrl)
                    if (resolved.contains("/get_video")) {
                        requestFinalUrl(resolved)?.let { return Result.success(it) }
                    } else if (!resolved.contains("/e/") && !resolved.contains("/get_video")) {
                        return Result.success(resolved)
                    }
                }

            // 3. Any video element with src
            doc.select("video").forEach { video ->
                video.attr("src").takeIf { it.isNotEmpty() }?.let { u ->
                    val resolved = resolveUrl(u, baseUrl)
                    // Every video element is tried in document order, so this step may send one
                    // redirect check per element.
                    if (resolved.contains("/get_video")) {
                        requestFinalUrl(resolved)?.let { return Result.success(it) }
                    } else if (!resolved.contains("/e/") && !resolved.contains("/get_video")) {
                        return Result.success(resolved)
                    }
                }
            }

            // 4. Scan scripts for /get_video paths
            doc.select("script").forEach { script ->
                val content = script.html()
                // Only the first /get_video path in each script is tried. For example, src:
                // '/get_video?id=1&t=2' yields /get_video?id=1&t=2, because quotes and whitespace
                // end the match.
                val matcher = Pattern.compile("(/get_video[^\"'\\s]+)").matcher(content)
                if (matcher.find()) {
                    val path = matcher.group(1)!!
                    val fullUrl = resolveUrl(path, baseUrl)
                    requestFinalUrl(fullUrl)?.let { return Result.success(it) }
                }
            }

            // Reached only when all four steps found nothing usable.
            Result.failure(Exception("Could not find video URL in page"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends a HEAD request with a browser User-Agent and a fixed Referer. Since the client follows
     * redirects, the response's request URL is the last hop.
     */
    fun requestFinalUrl(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Referer", "https://drararen.com")
                .build()

            val finalUrl = httpClient.newCall(request).execute().use { it.request.url.toString() }
            // If it still has /get_video, do a GET to be sure
            if (finalUrl.contains("/get_video")) {
                val getRequest = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Referer", "https://drararen.com")
                    .build()
                httpClient.newCall(getRequest).execute().use { it.request.url.toString() }
            } else {
                finalUrl
            }
        } catch (e: Exception) {
            // Network errors give null, so callers move on to the next candidate source.
            null
        }
    }

    fun resolveUrl(src: String, baseUrl: String): String {
        return when {
            src.startsWith("//") -> "https:$src"
            src.startsWith("/") -> "$baseUrl$src"
            src.startsWith("http://") || src.startsWith("https://") -> src
            else -> "$baseUrl/$src"
        }
    }

    fun extractVideoId(url: String): String? {
        val clean = url.split("?").first()
        val patterns = listOf(
            Pattern.compile("https?://[^/]+/(?:v|e)/([a-zA-Z0-9]+)"),
            Pattern.compile("https?://[^/]+/([a-zA-Z0-9]{8,})")
        )
        for (pattern in patterns) {
            val matcher = pattern.matcher(clean)
            if (matcher.find()) {
                val id = matcher.group(1)
                // Ids from the /v/ or /e/ pattern may have any length; ids from the plain path
                // pattern must have at least 8 characters.
                if (id != null && id.matches(Regex("[a-zA-Z0-9]+")) && (patterns.indexOf(pattern) == 0 || id.length >= 8)) {
                    return id
                }
            }
        }
        return null
    }

    /**
     * No slash is trimmed, so baseUrl must not end with one.
     */
    fun buildEmbedUrl(fileCode: String, baseUrl: String): String {
        return "$baseUrl/e/$fileCode"
    }

    /**
     * Resolves a fresh direct URL for a page link or a bare file code (as FullscreenVideoActivity
     * holds it), or null when the page gives none.
     */
    suspend fun extractLinkWithRetry(fileCode: String): String? =
        extractVideoUrl(fileCode, "https://drararen.com").getOrNull()
}
