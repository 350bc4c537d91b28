/*
 * Stores and reads call-log rows in the call_logs table of the database opened through
 * CallLogDbHelper, and shapes them into CallLogEntry lists for display. Callers construct it and
 * call open() to get a writable database, then insert, update, delete or query. Every read goes
 * through cursorToCallLog, which relies on the columns array and the table sharing one column
 * order. The list queries walk the rows newest first and mark the first entry of each calendar day
 * with a date header, using toDateOnly to strip the time. insertCallLog closes the database after
 * reading a row back, and deleteCallLog always closes it, so a further call needs open() again.
 */
package com.caldevan.ks.calllogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.caldevan.ks.model.CallLogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallLogDao {

	// Database fields
	private SQLiteDatabase database;
	private CallLogDbHelper dbHelper;

	/**
	 * Order matters here: cursorToCallLog reads by position, so index 0 is id, 3 is timestamp and
	 * 11 is calltype. The raw SELECT * queries return the table's columns in this same order, as
	 * declared in CallLogDbHelper.
	 */
	private String[] columns = { "id", "number", "type", "timestamp",
			"call_duration", "contact_foto_path", "contact_id", "username",
			"count", "date", "phnumber_with_zeros", "calltype" };

	public CallLogDao(Context context) {
		dbHelper = new CallLogDbHelper(context);
	}

	/**
	 * Must run before any other method, since database stays null until then.
	 */
	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void closeHelper() {
		dbHelper.close();
	}

	public void closeDatabase() {
		database.close();
	}

	/**
	 * Writes the entry, then reads the stored row back by its generated id, so the result carries
	 * the id SQLite assigned. Returns null when nothing is read back: insert returns -1 on
	 * failure, and the query for id = -1 finds no row.
	 */
	public CallLogEntry insertCallLog(CallLogEntry entry) {
		CallLogEntry callLogEntry = null;

		ContentValues values = new ContentValues();
		values.put("number", entry.getNumber());
		values.put("timestamp", entry.getTimestamp());

		values.put("call_duration", entry.getCallDuration());

		// The photo path is always stored empty. type is never written and stays null.
		values.put("contact_foto_path", "");
		values.put("username", entry.getUserName());
		values.put("contact_id", entry.getContactId());
		values.put("count", entry.getCount());

		values.put("date", entry.getDate());
		values.put("phnumber_with_zeros", entry.getNumberWithZeros());
		values.put("calltype", entry.getCallType());

		long insertId = database.insert("call_logs", null, values);

		Cursor cursor = database.query("call_logs", columns, "id = " + insertId, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			callLogEntry = cursorToCallLog(cursor);
			cursor.close();
			cursor = null;
			// After this the DAO must be reopened before another call. When no row was read back,
			// the database stays open.
			database.close();
		}

		if (cursor != null) {
			cursor.close();
		}

		return callLogEntry;
	}

	/**
	 * Matches rows on the same number and sets their contact_id, writing number back with its own
	 * value. Returns true when at least one row changed.
	 */
	public boolean updateContactByNumber(String name, String number, String conatct_id) {

		ContentValues cv = new ContentValues();
		cv.put("number", number);
		cv.put("contact_id", conatct_id);

		int i = database.update("call_logs", cv, "number =?", new String[] { number });
		return i > 0;
	}

	/**
	 * Writes only call_duration, for the row with the entry's id, and returns true whatever the
	 * row count.
	 */
	public boolean updateDuration(CallLogEntry call) {

		ContentValues cv = new ContentValues();
		cv.put("call_duration", call.getCallDuration());

		database.update("call_logs", cv, "id =?", new String[] { call.getId() + "" });

		return true;
	}

	/**
	 * Deletes one row or a whole group, depending on count. With count above 1 it removes every
	 * row sharing the entry's date and phnumber_with_zeros, and also its contact_id when one is
	 * set; this matches how getGroupedCallLogs folds rows. Otherwise it removes only the row with
	 * this id. Example: count 3 with contact_id "7" removes every row with contact_id 7 on that
	 * date and number.
	 */
	public void deleteCallLog(CallLogEntry call) {
		long id = call.getId();
		String contactId = call.getContactId();
		int count = call.getCount();
		if (count > 1 && contactId != null && !contactId.equalsIgnoreCase("")) {

			long deletedRows = database.delete("call_logs", "contact_id=? AND date = ? AND phnumber_with_zeros = ?",
					new String[] { contactId + "", "" + call.getDate(), "" + call.getNumberWithZeros() });

			System.out.println("l" + deletedRows);

		} else if (count > 1) {
			database.delete("call_logs", "phnumber_with_zeros=? AND date = ?",
					new String[] { call.getNumberWithZeros(), call.getDate() });

		} else {
			database.delete("call_logs", "id = " + id, null);
		}
		database.close();
	}

	/**
	 * Empties call_logs and returns false when the table was already empty.
	 */
	public boolean deleteAllCallLogs() {
		long count = database.delete("call_logs", null, null);
		return count > 0;
	}

	/**
	 * Reads by index, relying on the column order in columns. type and contact_foto_path are not
	 * copied.
	 */
	private CallLogEntry cursorToCallLog(Cursor cursor) {
		CallLogEntry call_log = new CallLogEntry();
		call_log.setId(cursor.getLong(0));
		call_log.setNumber(cursor.getString(1));

		// timestamp is stored as TEXT, so it is parsed back to a long. A null column leaves the
		// entry's timestamp unset.
		if (cursor.getString(3) != null)
			call_log.setTimestamp(Long.parseLong(cursor.getString(3)));

		call_log.setCallDuration(cursor.getLong(4));

		call_log.setContactId(cursor.getString(6));

		call_log.setUserName(cursor.getString(7));

		call_log.setCount(cursor.getInt(8));

		call_log.setDate(cursor.getString(9));

		call_log.setNumberWithZeros(cursor.getString(10));

		call_log.setCallType(cursor.getInt(11));

		return call_log;
	}

	/**
	 * Returns up to the 50 newest rows. Each row is compared with the day of the last row that got
	 * a header. For rows at 23:50 on one day and 00:10 the next, toDateOnly yields different
	 * midnights, so both get a header; later rows from the same day get false.
	 */
	public List<CallLogEntry> getRecentCallLogs() {
		Date callDayTime = null;
		List<CallLogEntry> call_logs = new ArrayList<CallLogEntry>();

		Cursor cursor = database.query("call_logs", columns, null, null, null, null,
				"timestamp DESC", "50");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {

				do {
					CallLogEntry call = cursorToCallLog(cursor);

					// The first entry of each day gets a date header
					if (cursor.isFirst()) {

						call.setShowDateHeader(true);
						callDayTime = toDateOnly(call.getTimestamp());
					} else {

						Date currentDate = toDateOnly(call.getTimestamp());
						// callDayTime is set by the first row, so it is non-null here unless
						// toDateOnly failed to parse.
						if (callDayTime.compareTo(currentDate) != 0) {

							call.setShowDateHeader(true);
							callDayTime = toDateOnly(call.getTimestamp());
						} else {
							call.setShowDateHeader(false);
						}
					}
					call_logs.add(call);

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {

			cursor.close();
		}

		return call_logs;
	}

	/**
	 * Same query as getRecentCallLogs, but keeps only the first, newest row. Returns null when the
	 * table is empty.
	 */
	public CallLogEntry getLatestCallLog() {
		CallLogEntry call_log = null;

		Cursor cursor = database.query("call_logs", columns, null, null, null, null,
				"timestamp DESC", "50");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				call_log = cursorToCallLog(cursor);
			}
		}

		if (cursor != null) {

			cursor.close();
		}

		return call_log;

	}

	/**
	 * Folds rows into one per date and phnumber_with_zeros pair. The other columns come from a row
	 * SQLite picks within each group, and groups are ordered by that row's timestamp. Headers are
	 * then set as in getRecentCallLogs.
	 */
	public List<CallLogEntry> getGroupedCallLogs() {
		Date callDayTime = null;
		List<CallLogEntry> call_logs = new ArrayList<CallLogEntry>();

		String query = "SELECT * FROM call_logs GROUP BY date, phnumber_with_zeros ORDER BY timestamp DESC";
		Cursor cursor = database.rawQuery(query, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {

				do {
					CallLogEntry call = cursorToCallLog(cursor);

					// The first entry of each day gets a date header
					if (cursor.isFirst()) {

						call.setShowDateHeader(true);
						callDayTime = toDateOnly(call.getTimestamp());
					} else {

						Date currentDate = toDateOnly(call.getTimestamp());
						if (callDayTime.compareTo(currentDate) != 0) {

							call.setShowDateHeader(true);
							callDayTime = toDateOnly(call.getTimestamp());
						} else {
							call.setShowDateHeader(false);
						}
					}
					call_logs.add(call);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return call_logs;
	}

	/**
	 * Tries an exact match on number first and falls back to a suffix match only when no exact row
	 * exists. With no match at all, the result is a new, empty CallLogEntry rather than null.
	 */
	public CallLogEntry getLatestByNumber(String phnumber) {
		CallLogEntry call_log = new CallLogEntry();
		Cursor cursor = database.query("call_logs", columns, "number=?",
				new String[] { phnumber }, null, null, "timestamp DESC");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				call_log = cursorToCallLog(cursor);
			}
		} else {
			call_log = getLatestByNumberSuffix(phnumber);
		}
		if (cursor != null) {
			cursor.close();
		}

		return call_log;
	}

	/**
	 * Lists up to 50 rows for one phnumber_with_zeros and date pair, newest first. This is the
	 * same pair deleteCallLog uses for a grouped entry.
	 */
	public List<CallLogEntry> getByNumberAndDate(String phnumber, String date) {
		List<CallLogEntry> call_logs = new ArrayList<CallLogEntry>();
		Cursor cursor = database.query("call_logs", columns, "phnumber_with_zeros=? AND  date=?",
				new String[] { phnumber, date }, null, null, "timestamp DESC", "50");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {

				do {
					CallLogEntry call_log = cursorToCallLog(cursor);
					call_logs.add(call_log);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return call_logs;
	}

	/**
	 * Matches any number ending in phnumber, because '%' is only prefixed: 12345 matches +4412345
	 * but not 123456. A % or _ inside phnumber also acts as a LIKE wildcard.
	 */
	public CallLogEntry getLatestByNumberSuffix(String phnumber) {
		CallLogEntry call_log = new CallLogEntry();
		String query = "Select * FROM call_logs where number LIKE ?"
				+ "  ORDER BY timestamp DESC";

		Cursor cursor = database.rawQuery(query, new String[] { "%" + phnumber });
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				call_log = cursorToCallLog(cursor);
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return call_log;
	}

	/**
	 * Drops the time of day by formatting the timestamp as month/day/year and parsing it back.
	 * This gives midnight in the default time zone, so two timestamps on the same local day
	 * compare equal. Returns null if parsing fails.
	 */
	private Date toDateOnly(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("MM/d/yyyy");
		Date date = null;
		try {
			date = format.parse(DateFormat.format("MM/d/yyyy", new Date(timestamp)).toString());

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.SECOND, 0);
			date = calendar.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

}
