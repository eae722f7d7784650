/*
 * Exposes pushPendingLocked as pushPendingSnapshot, returning its PushReport unchanged.
 */
package com.brirevex.issuesdb.data

suspend fun IssuesRepository.pushPendingSnapshot(): PushReport = pushPendingLocked()
