/*
 * Implements the officeDay DAO on a RoomDatabase, building one insertion adapter and four update
 * statements once in the constructor and reusing them on every call. Each write binds its
 * arguments, runs in its own transaction and commits only if execution returns normally. Each read
 * maps cursor rows to OfficeDay objects, then closes the cursor and releases the pooled query in
 * finally. Booleans are stored as 1 or 0 and read back as true for any nonzero value. Every method
 * first asserts that no suspending transaction is active and throws if one is.
 */
package com.rallavik.messenger.profile.db.officeday;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.rallavik.messenger.profile.db.officeday2.OfficeDay;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfficeDayDaoImpl implements OfficeDayDao {
  // The database that every statement, query and transaction here goes through; it is supplied by
  // the caller and held for the DAO's life.
  private final RoomDatabase __db;

  // Prepares and binds the INSERT OR IGNORE statement used for each element of the list passed to
  // insertAll.
  private final EntityInsertionAdapter<OfficeDay> __insertionAdapterOfOfficeDay;

  // Shared statements are compiled once and handed out by acquire; each caller binds its values,
  // executes, and must release the statement afterwards so it can be reused.
  private final SharedSQLiteStatement __preparedStmtOfUpdateJournalBegins;

  private final SharedSQLiteStatement __preparedStmtOfUpdateJournalEnds;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAvailability;

  private final SharedSQLiteStatement __preparedStmtOfUpdateAllDay;

  public OfficeDayDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfficeDay = new EntityInsertionAdapter<OfficeDay>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 5 used in bind, so reordering columns
        // means changing both places; OR IGNORE makes a conflicting row a silent no-op instead of
        // a failure.
        return "INSERT OR IGNORE INTO `officeDay` (`weekDay`,`isAvailable`,`allDay`,`journalBegins`,`journalEnds`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfficeDay value) {
        stmt.bindLong(1, value.getWeekDay());
        final int _tmp;
        // The boolean is stored as an integer, so true binds 1 and false binds 0.
        _tmp = value.isAvailable() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAllDay() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        // A null field is bound explicitly as SQL NULL, so an OfficeDay with no journal start is
        // stored with NULL in that column.
        if (value.getJournalBegins() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getJournalBegins());
        }
        if (value.getJournalEnds() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJournalEnds());
        }
      }
    };
    this.__preparedStmtOfUpdateJournalBegins = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE officeDay SET journalBegins=?  WHERE weekDay = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateJournalEnds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE officeDay SET journalEnds=? WHERE weekDay = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAvailability = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE officeDay SET isAvailable=? WHERE weekDay = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllDay = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE officeDay SET allDay=? WHERE weekDay = ? ";
        return _query;
      }
    };
    // Created but never kept or used by this DAO.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from officeDay";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<OfficeDay> officeDays) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list: if the adapter throws part-way, endTransaction runs
    // without setTransactionSuccessful and every row of this call is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfficeDay.insert(officeDays);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateJournalBegins(final int weekDay, final String begins) {
    __db.assertNotSuspendingTransaction();
    // Placeholders follow the SQL text, so index 1 is the new journalBegins value (or NULL) and
    // index 2 is weekDay; swapping them would match the wrong rows.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJournalBegins.acquire();
    int _argIndex = 1;
    if (begins == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, begins);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, weekDay);
    __db.beginTransaction();
    try {
      // The number of changed rows is discarded, so callers cannot tell whether any row matched
      // weekDay.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement even when execution throws; otherwise
      // the cached statement would stay marked as in use.
      __preparedStmtOfUpdateJournalBegins.release(_stmt);
    }
  }

  @Override
  public OfficeDay get(final int weekDay) {
    final String _sql = "SELECT * from officeDay where weekDay = ?";
    // Acquires a pooled query with one argument slot; it must be released in finally after the
    // cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, weekDay);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before reading rows; a missing column throws
      // instead of reading the wrong data.
      final int _cursorIndexOfWeekDay = CursorUtil.getColumnIndexOrThrow(_cursor, "weekDay");
      final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
      final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "allDay");
      final int _cursorIndexOfJournalBegins = CursorUtil.getColumnIndexOrThrow(_cursor, "journalBegins");
      final int _cursorIndexOfJournalEnds = CursorUtil.getColumnIndexOrThrow(_cursor, "journalEnds");
      final OfficeDay _result;
      // Only the first row is read; when nothing matches weekDay the method returns null, and
      // callers must handle that.
      if(_cursor.moveToFirst()) {
        final int _tmpWeekDay;
        _tmpWeekDay = _cursor.getInt(_cursorIndexOfWeekDay);
        final boolean _tmpIsAvailable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAvailable);
        // Any nonzero stored value reads as true, e.g. 1 gives true and 0 gives false.
        _tmpIsAvailable = _tmp != 0;
        final boolean _tmpIsAllDay;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAllDay);
        _tmpIsAllDay = _tmp_1 != 0;
        final String _tmpJournalBegins;
        // getString yields null for a NULL column, so a journal time stored as NULL comes back as
        // null.
        _tmpJournalBegins = _cursor.getString(_cursorIndexOfJournalBegins);
        final String _tmpJournalEnds;
        _tmpJournalEnds = _cursor.getString(_cursorIndexOfJournalEnds);
        _result = new OfficeDay(_tmpWeekDay,_tmpIsAvailable,_tmpIsAllDay,_tmpJournalBegins,_tmpJournalEnds);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen on every path, including when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateJournalEnds(final int weekDay, final String ends) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateJournalEnds.acquire();
    int _argIndex = 1;
    if (ends == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ends);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, weekDay);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateJournalEnds.release(_stmt);
    }
  }

  @Override
  public void updateAllDay(final int weekDay, final boolean allDay) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllDay.acquire();
    int _argIndex = 1;
    final int _tmp;
    // For example, allDay false is bound as 0 in the first placeholder.
    _tmp = allDay ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, weekDay);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllDay.release(_stmt);
    }
  }

  @Override
  public void updateAvailability(final int weekDay, final boolean isAvailable) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAvailability.acquire();
    int _argIndex = 1;
    final int _tmp;
    // For example, isAvailable true is bound as 1; weekDay follows at index 2.
    _tmp = isAvailable ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, weekDay);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAvailability.release(_stmt);
    }
  }

  @Override
  public List<OfficeDay> getAll() {
    final String _sql = "SELECT * from officeDay";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWeekDay = CursorUtil.getColumnIndexOrThrow(_cursor, "weekDay");
      final int _cursorIndexOfIsAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailable");
      final int _cursorIndexOfAllDay = CursorUtil.getColumnIndexOrThrow(_cursor, "allDay");
      final int _cursorIndexOfJournalBegins = CursorUtil.getColumnIndexOrThrow(_cursor, "journalBegins");
      final int _cursorIndexOfJournalEnds = CursorUtil.getColumnIndexOrThrow(_cursor, "journalEnds");
      // The list is presized to the cursor's row count, so adding each mapped row does not grow
      // it.
      final List<OfficeDay> _result = new ArrayList<OfficeDay>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row exactly once and
      // stops after the last.
      while(_cursor.moveToNext()) {
        final OfficeDay _item;
        final int _tmpWeekDay;
        _tmpWeekDay = _cursor.getInt(_cursorIndexOfWeekDay);
        final boolean _tmpIsAvailable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsAvailable);
        _tmpIsAvailable = _tmp != 0;
        final boolean _tmpIsAllDay;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAllDay);
        _tmpIsAllDay = _tmp_1 != 0;
        final String _tmpJournalBegins;
        _tmpJournalBegins = _cursor.getString(_cursorIndexOfJournalBegins);
        final String _tmpJournalEnds;
        _tmpJournalEnds = _cursor.getString(_cursorIndexOfJournalEnds);
        _item = new OfficeDay(_tmpWeekDay,_tmpIsAvailable,_tmpIsAllDay,_tmpJournalBegins,_tmpJournalEnds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
