package com.brirevex.issuesdb.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * An id is only unique within its kind, so the key pairs kind with id.
 */
@Entity(tableName = "lookups", primaryKeys = ["kind", "id"])
data class LookupEntity(
    @ColumnInfo(name = "kind") val kind: String, // LookupKind.*
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "sort") val sort: Int,
)
