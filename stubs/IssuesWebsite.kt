/*
 * STAND-IN, not part of the app: a small working replacement for the issue-tracking website that
 * IssuesApi talks to, which can't be had here. It serves the calls IssuesApi makes, with the
 * payloads IssuesJson reads and writes, from state kept in memory and seeded from a data file
 * (stubs/seed.json by default). The start and the tests run it in-process on the address that
 * IssuesApi's setting names; its main runs it alone.
 */
package com.brirevex.issuesdb.stubs

import com.brirevex.issuesdb.data.IssuesApi
import com.brirevex.issuesdb.data.IssuesJson
import com.brirevex.issuesdb.data.isOpen
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class IssuesWebsite private constructor(address: URI, seed: JSONObject) {
    private val lookups: JSONObject = seed.getJSONObject("lookups")
    private val issues = sortedMapOf<Int, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(address.host, address.port), 0)

    init {
        val seeded = seed.getJSONArray("issues")
        for (i in 0 until seeded.length()) {
            val issue = withNames(seeded.getJSONObject(i))
            issues[issue.getInt("issueId")] = issue
        }
        server.createContext("/api/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/").trimEnd('/')
        val (status, reply) = when {
            exchange.requestMethod == "POST" && path == "issues" ->
                save(JSONObject(exchange.requestBody.bufferedReader().readText()))
            path == "lookups" -> 200 to ok().put("lookups", lookups)
            path == "issues" -> list(exchange.requestURI.query.orEmpty())
            path.startsWith("issues/") -> {
                val id = path.removePrefix("issues/")
                val issue = id.toIntOrNull()?.let { issues[it] }
                if (issue == null) 404 to refused("No issue $id") else 200 to ok().put("issue", issue)
            }
            else -> 404 to refused("Unknown call ${exchange.requestMethod} $path")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** "open" lists the issues that the app's isOpen rule calls open, "all" all of them. */
    private fun list(query: String): Pair<Int, JSONObject> {
        val filter = query.split('&').firstOrNull { it.startsWith("filter=") }?.substringAfter('=') ?: "open"
        val shown = issues.values.filter { filter == "all" || IssuesJson.issueFromJson(it).isOpen }
        return 200 to ok().put("filter", filter).put("issues", JSONArray(shown))
    }

    /**
     * No issueId: a new issue under the next free id at version 1. A version other than the stored
     * one: 409 conflict with the stored copy. Otherwise stored at version + 1.
     */
    private fun save(incoming: JSONObject): Pair<Int, JSONObject> {
        if (incoming.optString("title").isBlank()) return 400 to refused("Title is required")
        val id: Int
        val version: Int
        if (!incoming.has("issueId")) {
            id = (issues.keys.maxOrNull() ?: 0) + 1
            version = 1
        } else {
            id = incoming.getInt("issueId")
            val stored = issues[id] ?: return 404 to refused("No issue $id")
            if (incoming.optInt("version") != stored.getInt("version")) {
                return 409 to refused("conflict").put("status", "conflict").put("issue", stored)
            }
            version = stored.getInt("version") + 1
        }
        val issue = withNames(JSONObject(incoming.toString()).put("issueId", id).put("version", version))
        issues[id] = issue
        return 200 to ok().put("issue", issue)
    }

    private fun withNames(issue: JSONObject): JSONObject {
        for ((kind, field) in listOf("statuses" to "status", "categories" to "category", "priorities" to "priority")) {
            val items = lookups.getJSONArray(kind)
            val id = issue.getInt("${field}Id")
            val item = (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
            issue.put("${field}Name", item?.getString("name") ?: "")
        }
        return issue
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun refused(error: String) = JSONObject().put("ok", false).put("error", error)

    companion object {
        /** IssuesApi's setting, and its default: this machine. */
        fun address(): URI = URI(System.getProperty(IssuesApi.BASE_URL_PROPERTY, IssuesApi.DEFAULT_BASE_URL))

        fun start(seed: File = File("stubs/seed.json")): IssuesWebsite =
            IssuesWebsite(address(), JSONObject(seed.readText()))

        /** Runs it alone: `main [seed.json]`, on the address of IssuesApi's setting. */
        @JvmStatic
        fun main(args: Array<String>) {
            start(args.firstOrNull()?.let(::File) ?: File("stubs/seed.json"))
            println("Issue website stand-in serving on ${address()}")
        }
    }
}
