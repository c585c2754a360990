package com.garrorel.pcradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A station of the catalogue, with one stream URL per quality: 0 low, 1 medium, 2 high.
 */
@DatabaseTable
public class RadioChannel {
	@DatabaseField(id = true)
	public int id;
	@DatabaseField
	public String title;
	@DatabaseField
	public String desc;
	@DatabaseField
	public String logo;
	@DatabaseField(index = true)
	public int groupId;
	@DatabaseField
	public int countryId;
	@DatabaseField
	public String streamLow;
	@DatabaseField
	public String streamMedium;
	@DatabaseField
	public String streamHigh;

	public String getStream(int quality) {
		return quality == 0 ? streamLow : quality == 2 ? streamHigh : streamMedium;
	}
}
