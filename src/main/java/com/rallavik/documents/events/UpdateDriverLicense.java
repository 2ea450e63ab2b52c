package com.rallavik.documents.events;

/**
 * Empty final class with no fields or methods; its type is its only content.
 */
public final class UpdateDriverLicense {
}
