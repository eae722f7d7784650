package com.brirevex.issuesdb.data

/** A local issue that conflicts with its remote version. */
data class VersionConflict(val local: Issue, val remote: Issue)
