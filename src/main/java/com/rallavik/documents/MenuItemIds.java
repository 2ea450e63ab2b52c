/*
 * Holds two named int constants, each a compile-time value copied into any class using it.
 */
package com.rallavik.documents;

public final class MenuItemIds {
    public static final int meeting = 2131558405;
    public static final int menu_documents = 2131558408;
}
