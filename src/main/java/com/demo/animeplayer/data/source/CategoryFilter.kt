package com.demo.animeplayer.data.source

/**
 * Source-agnostic category query.  Each implementation translates this into a
 * URL appropriate for its site.  Empty sets / nulls mean "no constraint".
 *
 * `typeId` is the *middle bucket*, one of the ids the source advertised in
 * `categoryTypes`.
 */
data class CategoryFilter(
    val typeId: String,
    val tags: Set<String> = emptySet(),
    val area: String? = null,
    val lang: String? = null,
    val page: Int = 1,
)
