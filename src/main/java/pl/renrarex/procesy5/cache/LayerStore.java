/*
 * Holds a static array of named URLs, each with a selected flag, and saves it as pipe-separated
 * lines to the file named by AppSettings.apiFileName. applyFilter chooses the selection by URL,
 * and getSelectedLayer reads it back.
 */
package pl.renrarex.procesy5.cache;

import android.os.AsyncTask;

import java.util.ArrayList;

import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;

public final class LayerStore
{
	/**
	 * A mutable record; selection is changed in place by applyFilter.
	 */
	public static final class Layer
	{
		public String url;
		public String name;
		public boolean selected;

		public Layer(final String name, final String url, final boolean selected) {
			this.url = url;
			this.name = name;
			this.selected = selected;
		}

		@Override
		public String toString() {
			// Returns the name, so adapters that call toString show it.
			return this.name;
		}

	}
	public static Layer[] layers;

	public static void applyFilter(final String selectedApi) {
		if (layers != null) {
			for (final Layer l : layers) {
				// StringUtils.equals is null-safe. Every layer whose url equals selectedApi is
				// selected, so a null selectedApi selects layers with a null url.
				l.selected = org.apache.commons.lang3.StringUtils.equals(l.url, selectedApi);
			}
		}
	}

	public static void setLayers(final Layer[] list) {
		// Null becomes an empty array, so later reads get an empty list rather than null.
		layers = list != null ? list : new Layer[0];
	}

	public static Layer[] getLayers() {
		// Lazily creates an empty array when layers was never set.
		return layers != null ? layers : (layers = new Layer[0]);
	}

	/**
	 * Returns the first selected layer, or null if none are selected.
	 */
	public static Layer getSelectedLayer() {
		if (layers != null) {
			for (final Layer l : layers) {
				if (l.selected) {
					return l;
				}
			}
		}
		return null;
	}

	public static void saveLayers() {
		final Layer[] l = layers;
		final int len = l != null ? l.length : 0;
		// An empty or null array deletes the file rather than writing an empty one.
		if (len == 0) {
			FileStorage.deleteFile(AppSettings.apiFileName());
			return;
		}
		// Lines are built on the calling thread as a snapshot, so later changes to layers do not
		// alter what is written.
		final ArrayList<String> lines = new ArrayList<>(len);
		for (int i = 0; i < len; ++i) {
			final Layer layer = l[i];
			// Each line has the form name|url|1 for a selected layer, or |0 when it is not
			// selected.
			lines.add(layer.name + "|" + layer.url + "|" + (layer.selected ? "1" : "0"));
		}
		// The write runs on the AsyncTask executor, off the caller's thread.
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				FileStorage.writeLines(AppSettings.apiFileName(), lines);
			}
		});
	}
	
}
