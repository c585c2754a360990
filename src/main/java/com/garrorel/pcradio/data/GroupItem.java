package com.garrorel.pcradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A genre group of the catalogue.
 */
@DatabaseTable
public class GroupItem {
	@DatabaseField(id = true)
	public int id;
	@DatabaseField
	public String title;
}
