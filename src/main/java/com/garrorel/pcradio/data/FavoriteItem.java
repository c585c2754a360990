package com.garrorel.pcradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favourite station, kept in stable.db with what the grid shows, so a catalogue rebuild leaves
 * it.
 */
@DatabaseTable
public class FavoriteItem {
	@DatabaseField(id = true)
	public int channelId;
	@DatabaseField
	public String title;
	@DatabaseField
	public String logo;
}
