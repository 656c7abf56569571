/*
 * Stores news items in a local SQLite database with two tables: one holds saved articles with
 * every display field, and the other holds pairs of article id and feed link that mark articles as
 * read. The helper creates both tables on first use. Whenever the schema version changes it drops
 * and recreates them, so rows do not survive an upgrade. open must be called before any other
 * method, because every query goes through the database field it sets. Each public method is
 * synchronized on the instance, so calls from several threads take turns on that one connection.
 */
package com.solsavia.militarynewsfeed.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsavia.militarynewsfeed.rss.ReadItem;
import com.solsavia.militarynewsfeed.rss.RssItem;
import com.solsavia.militarynewsfeed.rss.Source;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on the next open, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "RssItems.db";
	private static final String TABLE_SAVED = "saved_RssItems_table";
	private static final String TABLE_READ = "read_RssItems_table";

	private static final String KEY_DESC = "desc";
	private static final String KEY_TITLE = "title";
	private static final String KEY_LINK = "link";
	private static final String KEY_AUTHOR = "author";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final String KEY_DEPARTMENT = "department";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_TIME = "time";
	private static final String KEY_DATE = "date";
	private static final String KEY_ID = "ideAWDn";
	private static final String KEY_READ = "read";
	private static final String KEY_READ_ID = "read_id";
	private static final String KEY_READ_SOURCE = "read_source";

	/**
	 * Set only by open and null until then, so any query made before open throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase database;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade when
	 * the stored version is below DATABASE_VERSION.
	 */
	public synchronized void open() throws SQLException {
		database = getWritableDatabase();
	}

	private Context mContext;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here fixes the positions that getAllRssItems reads, from desc at 0
		// through read at 10, and every column is declared TEXT.
		String CREATE_TABLE_SAVED = "CREATE TABLE " + TABLE_SAVED + "("
				+ KEY_DESC + " TEXT," + KEY_TITLE + " TEXT," + KEY_LINK
				+ " TEXT," + KEY_AUTHOR + " TEXT," + KEY_IMAGE_URL + " TEXT,"
				+ KEY_DEPARTMENT + " TEXT," + KEY_SOURCE + " TEXT," + KEY_TIME
				+ " TEXT," + KEY_DATE + " TEXT," + KEY_ID + " TEXT," + KEY_READ
				+ " TEXT" + ")";

		// The table has no unique constraint, so adding the same id twice stores two rows.
		String CREATE_TABLE_READ = "CREATE TABLE " + TABLE_READ + "("
				+ KEY_READ_ID + " TEXT," + KEY_READ_SOURCE + " TEXT" + ")";

		db.execSQL(CREATE_TABLE_SAVED);
		db.execSQL(CREATE_TABLE_READ);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SAVED);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_READ);
		onCreate(db);
	}

	/**
	 * Returns false only when insert reports -1 for an error; a repeated id is still inserted as
	 * another row.
	 */
	public synchronized boolean addReadItem(ReadItem art) {
		ContentValues values = new ContentValues();
		values.put(KEY_READ_ID, art.id);
		values.put(KEY_READ_SOURCE, art.sourceLink);

		return database.insert(TABLE_READ, null, values) != -1;
	}

	public synchronized boolean addRssItem(RssItem art) {
		ContentValues values = new ContentValues();
		values.put(KEY_DESC, art.desc);
		values.put(KEY_TITLE, art.title);
		values.put(KEY_LINK, art.link);
		values.put(KEY_AUTHOR, art.author);
		values.put(KEY_IMAGE_URL, art.imageUrl);
		values.put(KEY_DEPARTMENT, art.department);
		values.put(KEY_SOURCE, art.source);
		// time is stored as its decimal text, so 1500 becomes "1500", and getAllRssItems parses it
		// back with Long.parseLong.
		values.put(KEY_TIME, art.time + "");
		values.put(KEY_DATE, art.date);
		values.put(KEY_ID, art.id);
		values.put(KEY_READ, art.isRead);

		// Insert a new row
		return database.insert(TABLE_SAVED, null, values) != -1;
	}

	/**
	 * True when at least one row with this id exists, whatever its source link is.
	 */
	public synchronized boolean containsRead(String id) {
		Cursor cursor = database.query(TABLE_READ, new String[] { KEY_READ_ID,
				KEY_READ_SOURCE }, KEY_READ_ID + "=?", new String[] { id },
				null, null, null, null);

		boolean con = cursor.moveToFirst();
		cursor.close();

		return con;
	}

	/**
	 * Matches by id only; the column list does not change the result, since only the presence of a
	 * first row is checked.
	 */
	public synchronized boolean contains(RssItem art) {
		Cursor cursor = database.query(TABLE_SAVED, new String[] { KEY_DESC,
				KEY_TITLE, KEY_LINK, KEY_AUTHOR, KEY_IMAGE_URL,
				KEY_DEPARTMENT, KEY_SOURCE, KEY_TIME, KEY_DATE, KEY_ID,
				KEY_READ }, KEY_ID + "=?", new String[] { art.id }, null,
				null, null, null);

		boolean con = cursor.moveToFirst();
		cursor.close();

		return con;
	}

	/**
	 * Returns the number of rows whose id matched; 0 means the item was never saved, and in that
	 * case nothing is inserted.
	 */
	public synchronized int updateRssItem(RssItem art) {
		ContentValues values = new ContentValues();
		values.put(KEY_DESC, art.desc);
		values.put(KEY_TITLE, art.title);
		values.put(KEY_LINK, art.link);
		values.put(KEY_AUTHOR, art.author);
		values.put(KEY_IMAGE_URL, art.imageUrl);
		values.put(KEY_DEPARTMENT, art.department);
		values.put(KEY_SOURCE, art.source);
		values.put(KEY_TIME, art.time + "");
		values.put(KEY_DATE, art.date);
		values.put(KEY_ID, art.id);
		values.put(KEY_READ, art.isRead);

		return database.update(TABLE_SAVED, values, KEY_ID + " = ?",
				new String[] { art.id });
	}

	public synchronized ArrayList<RssItem> getAllRssItems() {
		ArrayList<RssItem> items = new ArrayList<RssItem>();

		// Columns are read by position below, which relies on SELECT * returning them in the order
		// onCreate declared.
		String selectQuery = "SELECT  * FROM " + TABLE_SAVED;

		Cursor cursor = database.rawQuery(selectQuery, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				RssItem item = new RssItem();

				item.desc = cursor.getString(0);
				item.title = cursor.getString(1);
				item.link = cursor.getString(2);
				item.author = cursor.getString(3);
				item.imageUrl = cursor.getString(4);
				item.department = cursor.getInt(5);
				item.source = cursor.getString(6);
				// Throws NumberFormatException if the stored text is not a whole number;
				// addRssItem and updateRssItem always write one, because time is a long.
				item.time = Long.parseLong(cursor.getString(7));
				item.date = cursor.getString(8);
				item.id = cursor.getString(9);
				// Booleans are stored by SQLite as 1/0
				String read = cursor.getString(10);
				item.isRead = "1".equals(read) || Boolean.parseBoolean(read);

				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	/**
	 * Returns every read row across all sources, or an empty list when the table is empty.
	 */
	public synchronized ArrayList<ReadItem> getAllReadItem() {

		ArrayList<ReadItem> items = new ArrayList<ReadItem>();

		String selectQuery = "SELECT  * FROM " + TABLE_READ;

		Cursor cursor = database.rawQuery(selectQuery, null);

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ReadItem item = new ReadItem();

				item.id = cursor.getString(0);
				item.sourceLink = cursor.getString(1);

				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	/**
	 * Like the method above, but returns only the rows whose source link equals link.
	 */
	public synchronized ArrayList<ReadItem> getAllReadItem(String link) {
		Cursor cursor = database.query(TABLE_READ, new String[] { KEY_READ_ID,
				KEY_READ_SOURCE }, KEY_READ_SOURCE + "=?", new String[] { link }, null, null, null, null);
				
		ArrayList<ReadItem> items = new ArrayList<ReadItem>();

		// Looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ReadItem item = new ReadItem();
				item.id = cursor.getString(0);
				item.sourceLink = cursor.getString(1);

				// Adding item to list
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
	}
	
	/**
	 * Deletes this source's read marks whose id no longer appears in list, so the read table keeps
	 * entries only for articles still in the feed. For example, with list ids a and b and stored
	 * rows a and c for this source, c is deleted and a stays. Each row scans the whole list, so
	 * the cost grows with rows times list size. Every list item needs a non-null id, because
	 * equals is called on it.
	 */
	public synchronized void cleanReadItems(ArrayList<RssItem> list, Source source){
		
		Cursor cursor = database.query(TABLE_READ, new String[] { KEY_READ_ID, KEY_READ_SOURCE }, 
				KEY_READ_SOURCE + "=?", new String[] { source.link }, null, null, null, null);
		
		if (cursor.moveToFirst()) {
			do {
				boolean in = false;
				for(int i = 0; i < list.size(); i++){
					if(list.get(i).id.equals(cursor.getString(0))){
						in = true;
						break;
					}
				}
				if(!in){
					// Deleting while the cursor is open is fine here because the cursor was
					// already filled from the query; only this source's rows with this id are
					// removed.
					database.delete(TABLE_READ, KEY_READ_ID + " = ? AND " + KEY_READ_SOURCE + " = ?",
							new String[] { cursor.getString(0), source.link });
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Deletes the id under every source and returns true if at least one row was removed.
	 */
	public synchronized boolean deleteReadItem(String id) {
		return database.delete(TABLE_READ, KEY_READ_ID + " = ?",
				new String[] { "" + id }) != 0;
	}

	public synchronized boolean deleteRssItem(RssItem art) {
		return database.delete(TABLE_SAVED, KEY_ID + " = ?",
				new String[] { "" + art.id }) != 0;
	}

	/**
	 * The where clause "1" matches every row; the method returns false when the table was already
	 * empty.
	 */
	public synchronized boolean deleteAllRssItems() {
		return database.delete(TABLE_SAVED, "1", new String[] {}) != 0;
	}

	/**
	 * Returns false instead of throwing when open has not run yet, because the exception from the
	 * null database field is caught.
	 */
	public synchronized boolean isOpen() {

		boolean opened = false;
		try {

			opened = database.isOpen();

		} catch (Exception e) {

		}

		return opened;
	}

}
