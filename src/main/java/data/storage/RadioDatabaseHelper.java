/*
 * ORMLite open helper for radio.db, holding tables for RadioChannel, GroupItem and CountryItem.
 * Each DAO getter creates its DAO on first call and caches it until close clears all three.
 * clearTable empties any one mapped table while keeping its schema. On a version change onUpgrade
 * drops all three tables and recreates them through onCreate, losing their rows; schema errors are
 * rethrown unchecked.
 */
package data.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.radio.util.AppLog;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.garrorel.pcradio.data.CountryItem;
import com.garrorel.pcradio.data.GroupItem;
import com.garrorel.pcradio.data.RadioChannel;

import java.sql.SQLException;

public class RadioDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "radio.db";
    /**
     * Any increase triggers the drop-and-recreate path in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    
    private RuntimeExceptionDao<RadioChannel, Integer> channelDao = null;
    private RuntimeExceptionDao<GroupItem, Integer> groupDao = null;
    private RuntimeExceptionDao<CountryItem, Integer> countryDao = null;     
	
    public RadioDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public RuntimeExceptionDao<RadioChannel, Integer> getChannelDao()  throws SQLException {
        if (channelDao == null) {
        	channelDao = getRuntimeExceptionDao(RadioChannel.class);
        }
        return channelDao;
    }	   
    
	public void clearTable(Class<?> dataClass)
	{
	    try {			
			AppLog.logInfo(RadioDatabaseHelper.class.getName(), "clearTable");
			// Deletes every row of the table mapped from dataClass but leaves the table and its
			// columns in place.
			TableUtils.clearTable(connectionSource, dataClass);
		} catch (SQLException e) {
			// Passed on, so callers know that rows remain.
			throw new RuntimeException(e);
		}
	} 
    
    public RuntimeExceptionDao<GroupItem, Integer> getGroupDao()  throws SQLException {
        if (groupDao == null) {
        	groupDao = getRuntimeExceptionDao(GroupItem.class);
        }
        return groupDao;
    }	       
    
    public RuntimeExceptionDao<CountryItem, Integer> getCountryDao()  throws SQLException {
        if (countryDao == null) {
        	countryDao = getRuntimeExceptionDao(CountryItem.class);
        }
        return countryDao;
    }	       
    
    @Override
    public void close() {
        super.close();
        channelDao = null;
        groupDao = null;
        // All three cached DAOs are cleared so each getter rebuilds its DAO after reopening.
        countryDao = null;
    }  
    
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {			
			AppLog.logInfo(RadioDatabaseHelper.class.getName(), "onCreate");
			// An exception from any of the three creations skips the rest and propagates as a
			// RuntimeException.
			TableUtils.createTable(connectionSource, RadioChannel.class);
			TableUtils.createTable(connectionSource, GroupItem.class);
			TableUtils.createTable(connectionSource, CountryItem.class);
		} catch (SQLException e) {
			Log.e(RadioDatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {			
			AppLog.logInfo(RadioDatabaseHelper.class.getName(), "onUpgrade");
			// The true flag makes each drop ignore errors, so a missing table does not stop the
			// recreate.
			TableUtils.dropTable(connectionSource, RadioChannel.class, true);
			TableUtils.dropTable(connectionSource, GroupItem.class, true);
			TableUtils.dropTable(connectionSource, CountryItem.class, true);
			// Reuses onCreate so the new schema matches a fresh install.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(RadioDatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
}
