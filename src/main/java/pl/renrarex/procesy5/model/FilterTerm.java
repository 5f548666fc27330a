/*
 * One filter condition: a column name, an operator code, a value and a negated flag. Operator maps
 * between the operator codes and their positions in the symbol list returned by getSymbols.
 */
package pl.renrarex.procesy5.model;

public final class FilterTerm {

	public String column;
	public int operator;
	public String value;
	public boolean negated;

	public FilterTerm(String column, int operator, String value, boolean negated) {
		this.column = column;
		this.operator = operator;
		this.value = value;
		this.negated = negated;
	}

	public static FilterTerm of(String column, int operator, String value, boolean negated) {
		return new FilterTerm(column, operator, value, negated);
	}

	public static final class Operator {
		public static final int
			OP_EQUALS = 1,
			OP_LESS = 2,
			OP_GREATER = 3,
			OP_LESS_EQUAL = 4,
			OP_GREATER_EQUAL = 5,
			OP_LIKE = 6,
			OP_IS_NULL = 7,
			OP_GEOMETRY_TYPE = 8;

		private static final int[] OP_CODES = {
			OP_EQUALS,
			OP_LESS,
			OP_GREATER,
			OP_LESS_EQUAL,
			OP_GREATER_EQUAL,
			OP_LIKE,
			OP_IS_NULL,
			OP_GEOMETRY_TYPE
		};

		/**
		 * Maps a position in getSymbols to its operator code. Any index outside 0 to 7 falls back
		 * to OP_EQUALS.
		 */
		public static int operatorFor(final int index) {
			switch (index) {
				case 0: return OP_EQUALS;
				case 1: return OP_LESS;
				case 2: return OP_GREATER;
				case 3: return OP_LESS_EQUAL;
				case 4: return OP_GREATER_EQUAL;
				case 5: return OP_LIKE;
				case 6: return OP_IS_NULL;
				case 7: return OP_GEOMETRY_TYPE;
			}
			return OP_EQUALS;
		}

		public static int[] getOperatorCodes() {
			return OP_CODES.clone();
		}

		/**
		 * Inverse of operatorFor: OP_LIKE gives 5, which is "LIKE" in getSymbols. OP_EQUALS and
		 * any unknown code give 0.
		 */
		public static int toIndex(final int operator) {
			if (operator == OP_LESS) {
				return 1;
			} else if (operator == OP_GREATER) {
				return 2;
			} else if (operator == OP_LESS_EQUAL) {
				return 3;
			} else if (operator == OP_GREATER_EQUAL) {
				return 4;
			} else if (operator == OP_LIKE) {
				return 5;
			} else if (operator == OP_IS_NULL) {
				return 6;
			} else if (operator == OP_GEOMETRY_TYPE) {
				return 7;
			}
			return 0;
		}

		/**
		 * Builds a new array on each call, in the order that operatorFor and toIndex use.
		 */
		public static String[] getSymbols() {
			return new String[] { "=", "<", ">", "<=", ">=", "LIKE", "IS NULL", "GeometryType" };
		}

		protected Operator() {}
	}
}
