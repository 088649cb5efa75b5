// Stand-in for the outside persistence framework: a condition on a column (comparators 0 equal,
// 1 not equal, 2 like, 3 not like, 4 >=, 5 >, 6 <=, 7 <, 8 in, 9 not in; '*' is the like
// wildcard), or an AND/OR of two conditions.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Criteria implements Serializable {

	private static final String[] OPERATORS = {" = ", " <> ", " LIKE ", " NOT LIKE ", " >= ", " > ", " <= ", " < ", " IN ", " NOT IN "};

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this(column, value, comparator);
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria c) {
		return c == null ? this : new Criteria(this, " AND ", c);
	}

	public Criteria or(Criteria c) {
		return c == null ? this : new Criteria(this, " OR ", c);
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	/** The condition as SQL, its values added to params. */
	public String toSQL(List params) {
		if (operator != null) {
			return "(" + left.toSQL(params) + operator + right.toSQL(params) + ")";
		}
		String lhs = column.toSQL();
		if (value == null) {
			return lhs + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
		}
		if (value instanceof Column) {
			return lhs + OPERATORS[comparator] + ((Column) value).toSQL();
		}
		boolean fold = !caseSensitive && comparator < 4 || !caseSensitive && comparator > 7;
		if (comparator == 2 || comparator == 3 || fold) {
			lhs = "CAST(" + lhs + " AS VARCHAR)";
		}
		if (fold) {
			lhs = "UPPER(" + lhs + ")";
		}
		String param = fold ? "UPPER(?)" : "?";
		if (comparator == 8 || comparator == 9) {
			Collection values = values();
			if (values.isEmpty()) {
				return comparator == 8 ? "1 = 0" : "1 = 1";
			}
			StringBuffer sql = new StringBuffer(lhs).append(OPERATORS[comparator]).append("(");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(param);
			}
			params.addAll(values);
			return sql.append(")").toString();
		}
		if (comparator == 2 || comparator == 3) {
			params.add(value.toString().replaceAll("([\\\\%_])", "\\\\$1").replace('*', '%'));
			return lhs + OPERATORS[comparator] + param + " ESCAPE '\\'";
		}
		params.add(value);
		return lhs + OPERATORS[comparator] + param;
	}

	private Collection values() {
		return value instanceof Collection ? (Collection) value : Arrays.asList((Object[]) value);
	}

	/** Evaluates an equality or IN condition, and their negations, on a row in memory. */
	public boolean matches(Row row) {
		if (operator != null) {
			return operator.equals(" AND ") ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		boolean found = false;
		for (Object v : comparator >= 8 ? values() : Arrays.asList(value)) {
			found |= Row.sameValue(actual, v, caseSensitive);
		}
		return found == (comparator == 0 || comparator == 8);
	}

	public String toString() {
		return operator != null ? "(" + left + operator + right + ")" : column + OPERATORS[comparator] + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
	}
}
