/*
 * String tags stored in the lookups kind column; changing one orphans cached rows.
 */
package com.brirevex.issuesdb.data.local

object LookupKind {
    const val STATUS = "status"
    const val CATEGORY = "category"
    const val PRIORITY = "priority"
}
