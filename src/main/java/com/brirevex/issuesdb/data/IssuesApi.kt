package com.brirevex.issuesdb.data

import java.net.HttpURLConnection
import java.net.URL

/**
 * The issue website's client. Every call blocks, so callers run it on Dispatchers.IO. The
 * website's address comes from the system property [BASE_URL_PROPERTY], by default this machine.
 */
class IssuesApi {
    private val baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')

    fun lookups(): Lookups = IssuesJson.lookupsFromPayload(request("GET", "/api/lookups").second)

    fun list(filter: IssueFilter): Pair<String, List<Issue>> =
        IssuesJson.issuesFromListPayload(request("GET", "/api/issues?filter=${filter.name.lowercase()}").second)

    fun getById(id: Int): Issue = IssuesJson.issueFromGetPayload(request("GET", "/api/issues/$id").second)

    fun save(issue: Issue): SaveOutcome {
        val (status, body) = request("POST", "/api/issues", IssuesJson.issueToSaveJson(issue).toString())
        return IssuesJson.saveOutcomeFromPayload(body, status)
    }

    /** The HTTP status and the body, read from the error stream on an error reply (a 409 carries one). */
    private fun request(method: String, path: String, body: String? = null): Pair<Int, String> {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty(OutboxRules.SYNC_HEADER, OutboxRules.SYNC_VALUE)
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status < 400) conn.inputStream else conn.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "{}")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "issuesdb.website"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8765"
        private const val TIMEOUT_MS = 10_000
    }
}
