package com.brirevex.issuesdb.data

/** Which issues a list shows: OPEN ones only (see [isOpen]) or ALL of them. */
enum class IssueFilter { OPEN, ALL }
