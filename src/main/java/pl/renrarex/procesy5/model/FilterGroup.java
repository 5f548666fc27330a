/*
 * Holds one group of filter terms joined by logical operators, where operator i sits between term
 * i and term i+1, so a group of n terms carries n-1 operators. The copy constructor rebuilds each
 * term through FilterTerm.of. The list constructor falls back to two empty lists when that count
 * rule is broken.
 */
package pl.renrarex.procesy5.model;

import android.content.Context;

import java.util.ArrayList;

import pl.renrarex.procesy5.R;

public final class FilterGroup {
    /** Inner filters of this group. */
    public final ArrayList<FilterTerm> terms;
    /** Logical operators that apply between the filters in {@link #terms}. */
    public final ArrayList<LogicalOperator> operators;

    public FilterGroup() {
        terms = new ArrayList<> (2);
        operators = new ArrayList<> (2);
    }

    public FilterGroup(FilterGroup src) {

        if (src.terms == null) {
            terms = new ArrayList<> (2);
            operators = new ArrayList<> (2);
        } else {
            final int size = src.terms.size();
            // Operators are enum constants, so copying the list is enough. Each term is rebuilt
            // through FilterTerm.of.
            operators = new ArrayList<>(src.operators);
            terms = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                final FilterTerm term = src.terms.get(i);
                terms.add(FilterTerm.of(term.column, term.operator, term.value, term.negated));
            }
        }
    }

    public FilterGroup(ArrayList<FilterTerm> terms, ArrayList<LogicalOperator> operators) {
        // Three terms need exactly two operators, so three terms with three operators, or either
        // list null, replace both lists with empty ones. An empty term list is accepted with any
        // operator list.
        if (terms == null || operators == null || terms.size() > 0 && operators.size() != terms.size() - 1) {
            terms = new ArrayList<> (2);
            operators = new ArrayList<> (2);
        }

        this.terms = terms;
        this.operators = operators;
    }

    public enum LogicalOperator {
        Or,
        And;

        /**
         * Reads the label from the app's string resources through context, and the default branch
         * gives an empty string.
         */
        public static String getLabel(Context context, LogicalOperator operator) {
            final String result;
            switch (operator) {
                case Or:    result = context.getResources().getString(R.string.logical_or); break;
                case And:   result = context.getResources().getString(R.string.logical_and); break;
                default:    result = ""; break;
            }
            return result;
        }
    }
}
