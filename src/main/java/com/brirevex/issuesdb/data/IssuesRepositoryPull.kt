/*
 * Exposes pullLocked for a filter under the name pullLockedSnapshot.
 */
package com.brirevex.issuesdb.data

suspend fun IssuesRepository.pullLockedSnapshot(filter: IssueFilter): CacheSnapshot = pullLocked(filter)
