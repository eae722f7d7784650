package com.brirevex.issuesdb.data

/** Merged issues together with any version conflicts found while merging. */
data class MergeOutcome(val issues: List<Issue>, val versionConflicts: List<VersionConflict>)
