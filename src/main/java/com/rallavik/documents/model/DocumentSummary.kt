/*
 * Pairs a name with an integer total and an integer icon value.
 */
package com.rallavik.documents.model

data class DocumentSummary(
    val name: String,
    val total: Int,
    val icon: Int
)
