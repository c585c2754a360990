/*
 * ORMLite open helper for the SQLite file stable.db, which holds a single table mapped from
 * FavoriteItem. The DAO is created on first request and cached until close drops it, so a later
 * getFavoriteDao builds a fresh one. Schema failures are logged and rethrown unchecked, aborting
 * the open.
 */
package data.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.garrorel.pcradio.data.FavoriteItem;

import java.sql.SQLException;

public class FavoritesDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "stable.db";
    /**
     * Raising this makes onUpgrade drop the favorites table and recreate it empty, so stored
     * favorites do not carry across a version change.
     */
    private static final int DATABASE_VERSION = 1;
    
    private RuntimeExceptionDao<FavoriteItem, Integer> favoriteDao = null; 
    
	
    public FavoritesDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public RuntimeExceptionDao<FavoriteItem, Integer> getFavoriteDao()  throws SQLException {
        if (favoriteDao == null) {
        	favoriteDao = getRuntimeExceptionDao(FavoriteItem.class);
        }
        return favoriteDao;
    }
    
    @Override
    public void close() {
        super.close();
        // Cleared after closing so no DAO tied to the closed connection is handed out.
        favoriteDao = null;
    }    
    
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {			
			Log.i(FavoritesDatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, FavoriteItem.class);
		} catch (SQLException e) {
			Log.e(FavoritesDatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {			
			Log.i(FavoritesDatabaseHelper.class.getName(), "onUpgrade");
			// The true flag makes ORMLite ignore drop errors, such as a table that does not exist.
			TableUtils.dropTable(connectionSource, FavoriteItem.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(FavoritesDatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
	
	
}
