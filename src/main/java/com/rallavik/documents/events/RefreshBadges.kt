/*
 * Carries a mutable ArrayList of DocumentSummary held by reference.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.DocumentSummary
import java.util.ArrayList

data class RefreshBadges(
    val list: ArrayList<DocumentSummary>
)
