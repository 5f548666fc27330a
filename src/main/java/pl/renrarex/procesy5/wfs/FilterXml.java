/*
 * Converts between a flat list of filter conditions joined by And/Or operators and OGC Filter XML,
 * in both directions. buildFilterXml walks the lists, where operators.get(i) joins filters i and
 * i+1. It groups each run of And-joined conditions under a top-level Or, so And binds tighter than
 * Or. Parsing is recursive descent from parseFilter through parseOr, parseAnd and parseNot down to
 * parseOperator and parseCondition, which append to the static filters and operators lists. Both
 * lists must be non-null before parseFilter is called, and parseFilter never clears them; each
 * element handler passes down the operator that links the next condition to the one recorded
 * before it.
 */
package pl.renrarex.procesy5.wfs;

import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.model.FilterGroup.LogicalOperator;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.FilterTerm.Operator;
import pl.renrarex.procesy5.ui.XmlReader;

public final class FilterXml {
	public static ArrayList<FilterTerm> filters;
	public static ArrayList<LogicalOperator> operators;

	/**
	 * Requires at least filters.size() - 1 operators. Example with conditions A, B, C and
	 * operators [And, Or]: at i = 0 the And stores A in andContent; at i = 1 the Or flushes
	 * <ogc:And>A B</ogc:And> and, being last, appends C, giving <ogc:Or><ogc:And>A
	 * B</ogc:And>C</ogc:Or>. With [And] only, A and B land in one <ogc:And> and no <ogc:Or> is
	 * written.
	 */
	public static String buildFilterXml(final ArrayList<FilterTerm> filters, final ArrayList<LogicalOperator> operators) {
		final int conditionsCount = filters.size();
		// Capacity is an estimate of about 160 characters per condition plus the wrappers; the
		// builder grows if the estimate is exceeded.
		final StringBuilder filterXml = new StringBuilder(160 * conditionsCount + 128);
		filterXml.append("<ogc:Filter>");

		// One condition is written bare, with no logical element; an empty list yields an empty
		// <ogc:Filter></ogc:Filter>.
		if (conditionsCount == 1) {
			appendCondition(filterXml, filters.get(0));

		} else if (conditionsCount > 1) {
			// Runs of And-joined conditions are wrapped in <ogc:And> inside the top-level <ogc:Or>
			final int last = conditionsCount - 2;
			// The <ogc:Or> wrapper is written only when an Or appears; otherwise the whole chain
			// becomes a single <ogc:And> at the last step.
			boolean hasOr = operators.contains(LogicalOperator.Or);
			// Buffers the conditions of the current And run until an Or or the last operator
			// decides where they go.
			final StringBuilder andContent = new StringBuilder(160 * (conditionsCount - 1));
			int andCount = 0;

			if (hasOr) {
				filterXml.append("<ogc:Or>");
			}

			// Visits each gap between adjacent conditions; last is the index of the final gap,
			// whose operator also places the final condition.
			for (int i = 0; i <= last; i++) {
				final LogicalOperator operator = operators.get(i);
				final FilterTerm cond1 = filters.get(i);

				if (operator == LogicalOperator.Or) {
					// An Or after an And run closes that run with condition i as its final member;
					// without a run, condition i stands alone inside the Or.
					if (andCount > 0) {
						filterXml
								.append("<ogc:And>")
								.append(andContent);

						appendCondition(filterXml, cond1);
						filterXml.append("</ogc:And>");

						// Clearing the buffer starts the next run empty, so conditions already
						// written are not repeated.
						andContent.setLength(0);
						andCount = 0;
					} else {
						appendCondition(filterXml, cond1);
					}
				} else if (operator == LogicalOperator.And) {
					// Condition i is held back because the next operator decides whether the run
					// continues.
					appendCondition(andContent, cond1);
					andCount++;
				}

				// The final condition has no following operator, so it joins the pending And run
				// when the last operator is And, or stands alone in the Or otherwise.
				if (i == last) {
					final FilterTerm cond2 = filters.get(i + 1);

					if (operator == LogicalOperator.And) {
						filterXml.append("<ogc:And>");

						if (andCount > 0) {
							filterXml.append(andContent);
						}

						appendCondition(filterXml, cond2);
						filterXml.append("</ogc:And>");
					} else if (operator == LogicalOperator.Or) {
						appendCondition(filterXml, cond2);
					}
				}
			}

			if (hasOr) {
				filterXml.append("</ogc:Or>");
			}
		}

		filterXml.append("</ogc:Filter>");
		return filterXml.toString();
	}

	/**
	 * Writes one comparison: optional <ogc:Not>, the opening element for the operator code, the
	 * PropertyName, a Literal unless IS NULL, then the closing elements in reverse order.
	 * OP_GEOMETRY_TYPE is written as PropertyIsEqualTo with the column wrapped in a GeometryType
	 * function, the form parseCondition reads back into the same code. An operator code matching
	 * no case gets no comparison element, only the PropertyName and Literal.
	 */
	private static void appendCondition(final StringBuilder filterXml, final FilterTerm cond) {
		final int operator = cond.operator;

		if (cond.negated) {
			filterXml.append("<ogc:Not>");
		}

		switch (operator) {
			case Operator.OP_EQUALS:
				filterXml.append("<ogc:PropertyIsEqualTo>");
				break;

			case Operator.OP_LESS:
				filterXml.append("<ogc:PropertyIsLessThan>");
				break;

			case Operator.OP_GREATER:
				filterXml.append("<ogc:PropertyIsGreaterThan>");
				break;

			case Operator.OP_LESS_EQUAL:
				filterXml.append("<ogc:PropertyIsLessThanOrEqualTo>");
				break;

			case Operator.OP_GREATER_EQUAL:
				filterXml.append("<ogc:PropertyIsGreaterThanOrEqualTo>");
				break;

			case Operator.OP_LIKE:
				// The pattern in the value uses * for any run of characters, # for one character
				// and ! as escape, as these attributes declare.
				filterXml.append("<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">");
				break;

			case Operator.OP_IS_NULL:
				filterXml.append("<ogc:PropertyIsNull>");
				break;

			case Operator.OP_GEOMETRY_TYPE:
				filterXml.append("<ogc:PropertyIsEqualTo>");
				break;
		}

		if (operator == Operator.OP_GEOMETRY_TYPE) {
			filterXml.append("<ogc:Function name=\"GeometryType\">");
		}

		filterXml
			.append("<ogc:PropertyName>")
			.append(cond.column)
			.append("</ogc:PropertyName>");

		if (operator == Operator.OP_GEOMETRY_TYPE) {
			filterXml.append("</ogc:Function>");
		}

		if (operator != Operator.OP_IS_NULL) {
			// escapeHtml writes a run of spaces with &nbsp;, which XML does not define
			filterXml
				.append("<ogc:Literal>")
				.append(Html.escapeHtml(cond.value).replace("&nbsp;", " "))
				.append("</ogc:Literal>");
		}

		// Closing elements mirror the opening switch so each condition stays well-formed.
		switch (operator) {
			case Operator.OP_EQUALS:
				filterXml.append("</ogc:PropertyIsEqualTo>");
				break;

			case Operator.OP_LESS:
				filterXml.append("</ogc:PropertyIsLessThan>");
				break;

			case Operator.OP_GREATER:
				filterXml.append("</ogc:PropertyIsGreaterThan>");
				break;

			case Operator.OP_LESS_EQUAL:
				filterXml.append("</ogc:PropertyIsLessThanOrEqualTo>");
				break;

			case Operator.OP_GREATER_EQUAL:
				filterXml.append("</ogc:PropertyIsGreaterThanOrEqualTo>");
				break;

			case Operator.OP_LIKE:
				filterXml.append("</ogc:PropertyIsLike>");
				break;

			case Operator.OP_IS_NULL:
				filterXml.append("</ogc:PropertyIsNull>");
				break;

			case Operator.OP_GEOMETRY_TYPE:
				filterXml.append("</ogc:PropertyIsEqualTo>");
				break;
		}

		if (cond.negated) {
			filterXml.append("</ogc:Not>");
		}
	}

	/**
	 * Holds a condition list and its connective list in final fields; the lists themselves stay
	 * mutable.
	 */
	public final static class ParsedFilter {
		public final ArrayList<FilterTerm> conditions;
		public final ArrayList<LogicalOperator> connectives;

		public ParsedFilter(final ArrayList<FilterTerm> conditions, final ArrayList<LogicalOperator> connectives) {
			this.conditions = conditions;
			this.connectives = connectives;
		}
	}

	/**
	 * Carries the column and operator code recovered from an ogc:Function inside a comparison.
	 */
	private final static class FunctionRef {
		String propertyName = null;
		int operatorType;

		FunctionRef(final String propertyName, final int operatorType) {
			this.propertyName = propertyName;
			this.operatorType = operatorType;
		}
	}

	/**
	 * Reads the children of the element the parser is positioned on until that element's end tag;
	 * each handler consumes its child's end tag, so the first END_TAG seen here is the enclosing
	 * one. Top-level children get a null preceding operator, so the first condition adds no
	 * operator. Names are matched case-insensitively including the literal ogc: prefix, which
	 * getName reports only with namespace processing off.
	 */
	public static void parseFilter(final XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			final String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:Or")) {
				parseOr(parser, null);
			} else if (name.equalsIgnoreCase("ogc:And")) {
				parseAnd(parser, null);
			} else if (name.equalsIgnoreCase("ogc:Not")) {
				parseNot(parser, null);
			} else {
				parseOperator(parser, name, false, null);
			}
		}
	}

	/**
	 * Records a condition only when both a non-empty PropertyName and a Literal (IS NULL: none,
	 * value "") were read. The preceding operator is added only then, so operators stay one
	 * shorter than filters.
	 */
	private static void parseCondition(final XmlPullParser parser, int operator, final boolean negated, final LogicalOperator precedingOperator) throws IOException, XmlPullParserException {
		String column = null;
		String value = operator == Operator.OP_IS_NULL ? "" : null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			final String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				// A blank PropertyName is ignored and keeps any column read earlier; the Literal
				// below is kept untrimmed.
				final String v = XmlReader.readText(parser, name).trim();

				if (!TextUtils.isEmpty(v)) {
					column = v;
				}
			} else if (name.equalsIgnoreCase("ogc:Literal")) {
				value = XmlReader.readText(parser, name);
			} else if (name.equalsIgnoreCase("ogc:Function")) {
				// Only a GeometryType function with a non-empty PropertyName changes the
				// condition, turning PropertyIsEqualTo(GeometryType(col), literal) back into an
				// OP_GEOMETRY_TYPE condition on col; other function children are skipped.
				parser.require(XmlPullParser.START_TAG, null, "ogc:Function");
				final String functionName = parser.getAttributeValue(null, "name");
				FunctionRef functionRef = null;
				int operatorType = 0;
				String propertyName = null;

				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
						break;
					}

					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					final String childName = parser.getName();

					if (childName.equalsIgnoreCase("ogc:PropertyName")) {
						final String childPropertyName = XmlReader.readText(parser, childName).trim();

						if (!TextUtils.isEmpty(childPropertyName) && functionName.equalsIgnoreCase("GeometryType")) {
							propertyName = childPropertyName;
							operatorType = Operator.OP_GEOMETRY_TYPE;
						}
					} else {
						XmlReader.skip(parser);
					}
				}

				if (propertyName != null) {
					functionRef = new FunctionRef(propertyName, operatorType);
				}

				if (functionRef != null && !TextUtils.isEmpty(functionRef.propertyName)) {
					column = functionRef.propertyName;
					operator = functionRef.operatorType;
				}
			} else {
				// Unknown children are skipped with their whole subtree, leaving the parser on
				// their end tag.
				XmlReader.skip(parser);
			}
		}

		if (column != null && value != null) {
			final FilterTerm condition = new FilterTerm(column, operator, value, negated);

			if (precedingOperator != null) {
				operators.add(precedingOperator);
			}

			filters.add(condition);
		}
	}

	/**
	 * Maps a comparison element name to its operator code; any other element, including a logical
	 * element nested under ogc:Not, is skipped with its subtree and records nothing.
	 */
	private static void parseOperator(final XmlPullParser parser, final String operator, final boolean negated, final LogicalOperator precedingOperator) throws IOException, XmlPullParserException {
		if (operator.equalsIgnoreCase("ogc:PropertyIsEqualTo")) {
			parseCondition(parser, Operator.OP_EQUALS, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsLessThan")) {
			parseCondition(parser, Operator.OP_LESS, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsGreaterThan")) {
			parseCondition(parser, Operator.OP_GREATER, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsLessThanOrEqualTo")) {
			parseCondition(parser, Operator.OP_LESS_EQUAL, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsGreaterThanOrEqualTo")) {
			parseCondition(parser, Operator.OP_GREATER_EQUAL, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsLike")) {
			parseCondition(parser, Operator.OP_LIKE, negated, precedingOperator);
		} else if (operator.equalsIgnoreCase("ogc:PropertyIsNull")) {
			parseCondition(parser, Operator.OP_IS_NULL, negated, precedingOperator);
		} else {
			XmlReader.skip(parser);
		}
	}

	/**
	 * Each comparison child is recorded as negated and gets the same preceding operator, so Not(A)
	 * following B inside an And adds And, then a negated A.
	 */
	private static void parseNot(final XmlPullParser parser, final LogicalOperator precedingOperator) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ogc:Not");
		String name;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			parseOperator(parser, name, true, precedingOperator);
		}
	}

	/**
	 * Example for Or(And(A, B), C) at top level: the And is entered before anything is added, so
	 * it inherits null; A is recorded with no operator and B with And. C comes after and gets Or,
	 * giving filters [A, B, C] and operators [And, Or], which buildFilterXml writes back as the
	 * same tree.
	 */
	private static void parseOr(final XmlPullParser parser, final LogicalOperator precedingOperator) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ogc:Or");
		String name;
		boolean afterOnlyOr;
		final int startSize = filters.size();
		LogicalOperator theOperator;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			// Until this group adds a condition, its children inherit the outer operator
			afterOnlyOr = startSize == filters.size();
			theOperator = afterOnlyOr ? precedingOperator : LogicalOperator.Or;

			if (name.equalsIgnoreCase("ogc:Or")) {
				parseOr(parser, theOperator);
			} else if (name.equalsIgnoreCase("ogc:And")) {
				parseAnd(parser, theOperator);
			} else if (name.equalsIgnoreCase("ogc:Not")) {
				parseNot(parser, theOperator);
			} else {
				parseOperator(parser, name, false, theOperator);
			}
		}
	}

	/**
	 * Mirrors parseOr with And as the joining operator. Nesting is flattened: the lists keep only
	 * the order of conditions and the operator before each, and buildFilterXml regroups them by
	 * its And-before-Or rule.
	 */
	private static void parseAnd(final XmlPullParser parser, final LogicalOperator precedingOperator) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "ogc:And");
		String name;
		boolean afterOnlyAnd;
		final int startSize = filters.size();
		LogicalOperator theOperator;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			// The first child inherits the outer operator because that operator is what links it
			// to conditions recorded before this group.
			afterOnlyAnd = startSize == filters.size();
			theOperator = afterOnlyAnd ? precedingOperator : LogicalOperator.And;

			if (name.equalsIgnoreCase("ogc:Or")) {
				parseOr(parser, theOperator);
			} else if (name.equalsIgnoreCase("ogc:And")) {
				parseAnd(parser, theOperator);
			} else if (name.equalsIgnoreCase("ogc:Not")) {
				parseNot(parser, theOperator);
			} else {
				parseOperator(parser, name, false, theOperator);
			}
		}
	}
}
