package org.melvetor.danmaku.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/*
 * 收藏的频道
 */
@DatabaseTable(tableName = "favouriteInfo")
public class FavouriteItem {

	/**
	 * The favourite channel's tv_id, which is also the key of this table.
	 */
	@DatabaseField(id = true)
	private int channelID;

	public FavouriteItem() {
	}

	public FavouriteItem(int channelID) {
		this.channelID = channelID;
	}

	public int getChannelID() {
		return channelID;
	}
}
