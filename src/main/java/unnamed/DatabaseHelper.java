/*
 * Adapts SQLiteOpenHelper to a single BaseDao: it opens the database named after the DAO's table
 * and forwards creation and version upgrades to the owner's create and upgrade, logging SQL errors
 * instead of rethrowing them.
 */
package unnamed;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	final BaseDao owner;

	public DatabaseHelper(BaseDao owner, Context context, String table, int version) {		
		super(context, table, null, version);
		this.owner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			if (owner.debug)
				Log.d(BaseDao.logTag, "Creating database table " + owner.tableName);
			
			owner.create(db);
			
		} catch (SQLException e) {
			Log.e(BaseDao.logTag, "Error creating database.", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (owner.debug)
				Log.d(BaseDao.logTag, "Upgrading database from version " + oldVersion + " to " + newVersion);
			
			// onUpgrade runs inside getWritableDatabase, before the DAO constructor assigns its
			// database field, so db is stored here for upgrade code that reads that field.
			owner.database = db;
			
			owner.upgrade(owner.context, db, oldVersion, newVersion);
		} catch (SQLException e) {
			Log.e(BaseDao.logTag, "Error dropping database.", e);
		}
	}
}
