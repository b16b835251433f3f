/*
 * Opens the SQLite file Fungolive.db at schema version 1 through ORMLite and hands out one cached
 * Dao per entity table. onCreate creates all four tables the first time the database is opened.
 * onUpgrade runs when a stored version is lower than DATABASE_VERSION, and it only creates the
 * ContiesFavouriteItem table. Each getter builds its Dao on the first call and reuses it until
 * close clears all four; after that, the next getter call builds a fresh one.
 */
package org.melvetor.danmaku.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "Fungolive.db";

	/**
	 * Raising this value makes the platform call onUpgrade on an existing database file.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<ItemBean, Integer> channelDao = null;

    private Dao<FavouriteItem, Integer> favouriteDao = null;
    
    private Dao<ContiesItem, Integer> contiesDao = null;
    
    private Dao<ContiesFavouriteItem, Integer> contiesFavouriteDao = null;

	public DBHelper(Context context) {
		 super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 当数据库创建时会调用，这里调用TableUtils.createTable 方法来创建表。
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource source) {
		// 创建表结构
		try {
			// All four calls share one try. If one throws, the exception is only printed and the
			// createTable calls after it are skipped; for example, a failure on FavouriteItem
			// leaves both Conties tables uncreated.
			TableUtils.createTable(connectionSource, ItemBean.class);
			TableUtils.createTable(connectionSource, FavouriteItem.class);
			TableUtils.createTable(connectionSource, ContiesItem.class);
			TableUtils.createTable(connectionSource, ContiesFavouriteItem.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    /**
     * 当程序有更新时, 如果数据库版本号改变了, 会调用该方法, 在这里升级你的表
     */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source,
			int oldVersion, int newVersion) {
		try {
			// Only this one table is created here, and the existing tables and their rows are
			// kept. If the table already exists, createTable throws, and the exception is printed
			// and ignored.
			TableUtils.createTable(connectionSource, ContiesFavouriteItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * 关闭数据库并释放缓存的Dao
	 */
	@Override
	public void close() {
		// Clearing the cached fields after closing forces each getter to request a new Dao on its
		// next call.
		super.close();
		channelDao = null;
        favouriteDao = null;
        contiesDao = null;
        contiesFavouriteDao = null;
	}


	/**
     * 获取channelDao
     */
    public Dao<ItemBean, Integer> getChannelDao() throws SQLException {
        // Built on the first call and then cached in the field until close resets it to null.
        if (channelDao == null) {
        	channelDao = getDao(ItemBean.class);
        }
        return channelDao;
    }

	/**
     * 获取favouriteDao
     */
    public Dao<FavouriteItem, Integer> getFavouriteDao() throws SQLException {
        if (favouriteDao == null) {
        	favouriteDao = getDao(FavouriteItem.class);
        }
        return favouriteDao;
    }
    
	/**
     * 获取contiesDao
     */
    public Dao<ContiesItem, Integer> getContiesDao() throws SQLException {
        if (contiesDao == null) {
        	contiesDao = getDao(ContiesItem.class);
        }
        return contiesDao;
    }
    
    /**
     * 获取contiesFavouriteDao
     */
	public Dao<ContiesFavouriteItem, Integer> getContiesFavouriteDao() throws SQLException {
        if (contiesFavouriteDao == null) {
        	contiesFavouriteDao = getDao(ContiesFavouriteItem.class);
        }
        return contiesFavouriteDao;
	}
	

}
