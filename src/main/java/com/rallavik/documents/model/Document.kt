package com.rallavik.documents.model

/**
 * Compared by value over name, total and icon, unlike the document classes.
 */
data class Document(
    val name: String,
    val total: Int,
    val icon: Int
)
