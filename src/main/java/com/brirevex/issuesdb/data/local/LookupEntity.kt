/*
 * Converts the Lookups catalogs to and from rows of the single lookups table. Each row is tagged
 * with a LookupKind string so the three lists can share it.
 */
package com.brirevex.issuesdb.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.brirevex.issuesdb.data.LookupItem
import com.brirevex.issuesdb.data.Lookups

/**
 * The composite key lets one id appear once per kind; a REPLACE insert of a duplicate (kind, id)
 * keeps only the last row.
 */
@Entity(tableName = "lookups", primaryKeys = ["kind", "id"])
data class LookupEntity(
    @ColumnInfo(name = "kind") val kind: String, // LookupKind.*
    @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "sort") val sort: Int,
)

/** Flattens the three catalogs into per-kind rows. */
fun Lookups.toEntities(): List<LookupEntity> {
    /**
     * Sized to the combined count so the list never regrows; rows come out in order: statuses,
     * categories, priorities.
     */
    val out = ArrayList<LookupEntity>(statuses.size + categories.size + priorities.size)
    statuses.forEach { out += it.toEntity(LookupKind.STATUS) }
    categories.forEach { out += it.toEntity(LookupKind.CATEGORY) }
    priorities.forEach { out += it.toEntity(LookupKind.PRIORITY) }
    return out
}

fun LookupItem.toEntity(kind: String) =
    LookupEntity(kind = kind, id = id, name = name, sort = sort)

/** Inverse of [toEntities]; each kind comes back ordered by `sort`. */
fun List<LookupEntity>.toLookups(): Lookups {
    // Rows whose kind matches none of the three constants are dropped. sortedBy is stable, so
    // items with equal sort keep input order, which is id order when the rows come from
    // LookupDao.all.
    fun of(kind: String) = filter { it.kind == kind }
        .sortedBy { it.sort }
        .map { LookupItem(id = it.id, name = it.name, sort = it.sort) }
    return Lookups(of(LookupKind.STATUS), of(LookupKind.CATEGORY), of(LookupKind.PRIORITY))
}
