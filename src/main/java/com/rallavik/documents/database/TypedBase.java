package com.rallavik.documents.database;

/**
 * This class declares no members. Its only role is to give subclasses a common supertype
 * parameterized by C.
 */
public abstract class TypedBase<C> {
}
