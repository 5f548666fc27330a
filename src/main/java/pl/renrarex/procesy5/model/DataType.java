/*
 * Integer codes for column value kinds, from text and numbers to geometry, with one shared Tagged
 * per kind that carries a null value. Option pairs a stored name with a display label, and its
 * helpers find an option by either one or copy labels into an array for choice lists.
 */
package pl.renrarex.procesy5.model;

import android.text.TextUtils;

public final class DataType {

	public static final int
		KIND_ANY = 1,
		KIND_TEXT = 2,
		KIND_INT = 3,
		KIND_REAL = 4,
		KIND_DATE = 5,
		KIND_BLOB = 6,
		KIND_POINT = 7,
		KIND_LINE = 8,
		KIND_POLYGON = 9,
		KIND_COLLECTION = 10,
		KIND_MULTI = 11,
		KIND_GEOM_OTHER = 12,
		KIND_TIME = 13,
		KIND_DATETIME = 14;

	/**
	 * Kind codes in declaration order; getTypeCodes hands out a clone, so callers cannot change
	 * this table.
	 */
	private static final int[] TYPE_CODES = {
		KIND_ANY,
		KIND_TEXT,
		KIND_INT,
		KIND_REAL,
		KIND_DATE,
		KIND_BLOB,
		KIND_POINT,
		KIND_LINE,
		KIND_POLYGON,
		KIND_COLLECTION,
		KIND_MULTI,
		KIND_GEOM_OTHER,
		KIND_TIME,
		KIND_DATETIME
	};

	/**
	 * Pairs a kind code with any value; the shared constants below all carry null.
	 */
	public static final class Tagged {
		public final int code;
		public final Object value;

		public Tagged(int code, Object value) {
			this.code = code;
			this.value = value;
		}
	}

	public static final class Option {
		public final String name;
		public final String label;

		public Option(String name, String label) {
			this.name = name;
			this.label = label;
		}

		/**
		 * Returns the first non-null option whose label or name equals value exactly and
		 * case-sensitively. A null array, or a null or empty value, gives -1.
		 */
		public static int indexOf(String value, Option[] options) {
			if (options == null || TextUtils.isEmpty(value)) return -1;
			for (int i = 0, length = options.length; i < length; i++) {
				Option o;
				if ((o = options[i]) != null && (value.equals(o.label) || value.equals(o.name))) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Writes each option's label, or its name when the label is null, into consecutive slots
		 * of values from offset on.
		 */
		public static void fillValues(Option[] options, String[] values, int offset) {
			if (options == null) return;
			final int length = options.length;
			// Writes nothing unless every option fits. With 3 options and 5 values, offset 2 fills
			// slots 2 to 4, while offset 3 returns at once.
			if (offset < 0 || offset >= values.length || length > values.length - offset) return;

			for (Option option : options) {
				if (option.label == null) {
					values[offset] = option.name;
				} else {
					values[offset] = option.label;
				}
				++offset;
			}
		}
	}

	private static final Tagged DEFAULT_CONSTANT = new Tagged(KIND_ANY, null);
	private static final Tagged TEXT_CONSTANT = new Tagged(KIND_TEXT, null);
	private static final Tagged INT_CONSTANT = new Tagged(KIND_INT, null);
	private static final Tagged REAL_CONSTANT = new Tagged(KIND_REAL, null);
	private static final Tagged DATE_CONSTANT = new Tagged(KIND_DATE, null);
	private static final Tagged POINT_CONSTANT = new Tagged(KIND_POINT, null);
	private static final Tagged BLOB_CONSTANT = new Tagged(KIND_BLOB, null);
	private static final Tagged LINE_CONSTANT = new Tagged(KIND_LINE, null);
	private static final Tagged POLYGON_CONSTANT = new Tagged(KIND_POLYGON, null);
	private static final Tagged COLLECTION_CONSTANT = new Tagged(KIND_COLLECTION, null);
	private static final Tagged MULTI_CONSTANT = new Tagged(KIND_MULTI, null);
	private static final Tagged TIME_CONSTANT = new Tagged(KIND_TIME, null);
	private static final Tagged DATETIME_CONSTANT = new Tagged(KIND_DATETIME, null);

	/**
	 * Maps a kind to its shared constant. KIND_ANY, KIND_GEOM_OTHER and any unknown code all get
	 * the KIND_ANY constant.
	 */
	public static Tagged constantFor(final int kind) {
		if (kind == KIND_TEXT) {
			return TEXT_CONSTANT;
		} else if (kind == KIND_INT) {
			return INT_CONSTANT;
		} else if (kind == KIND_REAL) {
			return REAL_CONSTANT;
		} else if (kind == KIND_DATE) {
			return DATE_CONSTANT;
		} else if (kind == KIND_POINT) {
			return POINT_CONSTANT;
		} else if (kind == KIND_BLOB) {
			return BLOB_CONSTANT;
		} else if (kind == KIND_LINE) {
			return LINE_CONSTANT;
		} else if (kind == KIND_POLYGON) {
			return POLYGON_CONSTANT;
		} else if (kind == KIND_COLLECTION) {
			return COLLECTION_CONSTANT;
		} else if (kind == KIND_MULTI) {
			return MULTI_CONSTANT;
		} else if (kind == KIND_TIME) {
			return TIME_CONSTANT;
		} else if (kind == KIND_DATETIME) {
			return DATETIME_CONSTANT;
		}
		return DEFAULT_CONSTANT;
	}

	public static int[] getTypeCodes() {
		return TYPE_CODES.clone();
	}

	/**
	 * True only for line, polygon, collection and multi; KIND_POINT and KIND_GEOM_OTHER give
	 * false.
	 */
	public static boolean isSpatial(int kind) {
		return kind == KIND_LINE || kind == KIND_POLYGON || kind == KIND_COLLECTION || kind == KIND_MULTI;
	}

	protected DataType() {}
}
