package org.melvetor.danmaku.db;

import com.j256.ormlite.table.DatabaseTable;

/*
 * 收藏的地方台, kept apart from the main channels' favourites
 */
@DatabaseTable(tableName = "contiesfavouriteInfo")
public class ContiesFavouriteItem extends FavouriteItem {

	public ContiesFavouriteItem() {
	}

	public ContiesFavouriteItem(int channelID) {
		super(channelID);
	}
}
