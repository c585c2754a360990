/*
 * An ORMLite-mapped country row of the catalogue, keyed by its catalogue id.
 */
package com.garrorel.pcradio.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CountryItem {
	@DatabaseField(id = true)
	public int id;
	@DatabaseField
	public String title;
}
