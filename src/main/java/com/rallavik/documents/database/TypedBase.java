package com.rallavik.documents.database;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The members every document DAO implements for its table of documents of type C.
 */
public abstract class TypedBase<C> {

    public abstract void createTable(SQLiteDatabase db);

    public abstract boolean insert(C document);

    public abstract boolean update(C document);

    public abstract void delete(C document);

    public abstract C fromCursor(Cursor cursor);

    public abstract void onUpgrade(SQLiteDatabase db, int version);

    public abstract C findById(String uuid);

    public abstract ArrayList<C> getAll();
}
