/*
 * Carries a save's result as two flags, ok and conflict, plus a nullable issue and a nullable
 * error.
 */
package com.brirevex.issuesdb.data

data class SaveOutcome(val ok: Boolean, val conflict: Boolean, val issue: Issue?, val error: String?)
