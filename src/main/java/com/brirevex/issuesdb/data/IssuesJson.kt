/*
 * Converts between org.json objects and the Issue, Lookups and SaveOutcome models. The list, get
 * and lookup parsers first require a true "ok" flag and otherwise throw IllegalStateException
 * carrying the payload's "error" text. The list, get and save parsers all build issues through
 * issueFromJson. In the other direction, issueToJson writes every issue field, and issueToSaveJson
 * reuses it but drops a non-positive id.
 */
package com.brirevex.issuesdb.data

import org.json.JSONArray
import org.json.JSONObject

object IssuesJson {

    /**
     * Id fields use getInt, so a missing or non-numeric id throws JSONException, while text fields
     * fall back to an empty string. For "active", a boolean value is read directly; otherwise the
     * fallback compares optInt to 1, so 0 gives false and an absent key gives true.
     */
    fun issueFromJson(obj: JSONObject): Issue = Issue(
        issueId = obj.getInt("issueId"),
        title = obj.optString("title", ""),
        statusId = obj.getInt("statusId"),
        statusName = obj.optString("statusName", ""),
        categoryId = obj.getInt("categoryId"),
        categoryName = obj.optString("categoryName", ""),
        priorityId = obj.getInt("priorityId"),
        priorityName = obj.optString("priorityName", ""),
        assignedTo = obj.optString("assignedTo", ""),
        openedBy = obj.optString("openedBy", ""),
        openedDate = obj.optString("openedDate", ""),
        dueDate = obj.optString("dueDate", ""),
        description = obj.optString("description", ""),
        comments = obj.optString("comments", ""),
        active = obj.optBoolean("active", obj.optInt("active", 1) == 1),
        version = obj.optInt("version", 1)
    )

    /**
     * Returns the payload's "filter" (defaulting to "open") paired with the parsed issues in array
     * order; a missing "issues" array yields an empty list.
     */
    fun issuesFromListPayload(raw: String): Pair<String, List<Issue>> {
        val root = JSONObject(raw)
        // A missing "ok" counts as a failure.
        if (!root.optBoolean("ok", false)) {
            throw IllegalStateException(root.optString("error", "API not ok"))
        }
        val filter = root.optString("filter", "open")
        val arr = root.optJSONArray("issues") ?: JSONArray()
        val list = ArrayList<Issue>(arr.length())
        for (i in 0 until arr.length()) {
            list.add(issueFromJson(arr.getJSONObject(i)))
        }
        return filter to list
    }

    fun issueFromGetPayload(raw: String): Issue {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok", false)) {
            throw IllegalStateException(root.optString("error", "API not ok"))
        }
        return issueFromJson(root.getJSONObject("issue"))
    }

    fun lookupsFromPayload(raw: String): Lookups {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok", false)) {
            throw IllegalStateException(root.optString("error", "API not ok"))
        }
        val bag = root.getJSONObject("lookups")
        return Lookups(
            statuses = lookupArray(bag.optJSONArray("statuses")),
            categories = lookupArray(bag.optJSONArray("categories")),
            priorities = lookupArray(bag.optJSONArray("priorities"))
        )
    }

    /**
     * A missing array gives an empty list, and an item without "sort" takes its array position, so
     * the third item defaults to 2.
     */
    private fun lookupArray(arr: JSONArray?): List<LookupItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<LookupItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                LookupItem(
                    id = o.getInt("id"),
                    name = o.optString("name", ""),
                    sort = o.optInt("sort", i)
                )
            )
        }
        return out
    }

    /** Full issue JSON. */
    fun issueToJson(issue: Issue): JSONObject = JSONObject().apply {
        put("issueId", issue.issueId)
        put("title", issue.title)
        put("statusId", issue.statusId)
        put("statusName", issue.statusName)
        put("categoryId", issue.categoryId)
        put("categoryName", issue.categoryName)
        put("priorityId", issue.priorityId)
        put("priorityName", issue.priorityName)
        put("assignedTo", issue.assignedTo)
        put("openedBy", issue.openedBy)
        put("openedDate", issue.openedDate)
        put("dueDate", issue.dueDate)
        put("description", issue.description)
        put("comments", issue.comments)
        put("active", issue.active)
        put("version", issue.version)
    }

    /** Save payload (issueId <= 0 omitted). */
    fun issueToSaveJson(issue: Issue): JSONObject {
        val obj = issueToJson(issue)
        if (issue.issueId <= 0) {
            obj.remove("issueId")
        }
        return obj
    }

    /**
     * The checks run in order: a 409 status or "status":"conflict" wins even when ok is true, then
     * any non-2xx code or a false ok, then a missing issue. For example, HTTP 200 with ok true but
     * no issue yields "Save returned no issue".
     */
    fun saveOutcomeFromPayload(raw: String, http: Int): SaveOutcome {
        val root = JSONObject(raw)
        val isConflict = http == 409 || root.optString("status") == "conflict"
        // A JSON null here would make getJSONObject throw, so it is treated like an absent issue;
        // parsing happens first so that the failure outcomes still carry the server's copy.
        val issue = if (root.has("issue") && !root.isNull("issue")) {
            issueFromJson(root.getJSONObject("issue"))
        } else {
            null
        }
        if (isConflict) {
            return SaveOutcome(
                ok = false,
                conflict = true,
                issue = issue,
                error = "conflict"
            )
        }
        if (http !in 200..299 || !root.optBoolean("ok", false)) {
            return SaveOutcome(
                ok = false,
                conflict = false,
                issue = issue,
                error = root.optString("error", "HTTP $http")
            )
        }
        if (issue == null) {
            return SaveOutcome(
                ok = false,
                conflict = false,
                issue = null,
                error = "Save returned no issue"
            )
        }
        return SaveOutcome(ok = true, conflict = false, issue = issue, error = null)
    }
}
