/*
 * Keys of the affected records paired with their map features; hasRecords is false for null or
 * empty records.
 */
package pl.renrarex.procesy5.model;

import java.util.ArrayList;

import pl.renrarex.procesy5.map.Feature;

public final class Selection {
	public ArrayList<String> keys;
	public ArrayList<Feature> records;

	Selection(ArrayList<String> keys, ArrayList<Feature> records) {
		this.keys = keys;
		this.records = records;
	}

	public final boolean hasRecords() {
		return records != null && records.size() > 0;
	}
}
