/*
 * Stand-in for the query library's filter tree: true, false, eq, co, sw, pr, and, or, not over fields of type F.
 * Filters over JSON pointers can be evaluated against a JSON value with {@link #matches(JsonValue)}.
 */
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

public final class QueryFilter<F> {
    /**
     * Unlike the library's filter tree, this stub has no greater-than, less-than or extended-match
     * kinds.
     */
    private enum Kind { TRUE, FALSE, EQ, CO, SW, PR, AND, OR, NOT }

    private final Kind kind;
    private final F field;
    private final Object value;
    private final List<QueryFilter<F>> subFilters;

    private QueryFilter(Kind kind, F field, Object value, List<QueryFilter<F>> subFilters) {
        this.kind = kind;
        this.field = field;
        this.value = value;
        this.subFilters = subFilters;
    }

    public static <F> QueryFilter<F> alwaysTrue() {
        return new QueryFilter<>(Kind.TRUE, null, null, Collections.emptyList());
    }

    public static <F> QueryFilter<F> alwaysFalse() {
        return new QueryFilter<>(Kind.FALSE, null, null, Collections.emptyList());
    }

    public static <F> QueryFilter<F> equalTo(F field, Object value) {
        return new QueryFilter<>(Kind.EQ, field, value, Collections.emptyList());
    }

    public static <F> QueryFilter<F> contains(F field, Object value) {
        return new QueryFilter<>(Kind.CO, field, value, Collections.emptyList());
    }

    public static <F> QueryFilter<F> startsWith(F field, Object value) {
        return new QueryFilter<>(Kind.SW, field, value, Collections.emptyList());
    }

    public static <F> QueryFilter<F> present(F field) {
        return new QueryFilter<>(Kind.PR, field, null, Collections.emptyList());
    }

    public static <F> QueryFilter<F> and(List<QueryFilter<F>> subFilters) {
        return new QueryFilter<>(Kind.AND, null, null, Collections.unmodifiableList(new ArrayList<>(subFilters)));
    }

    public static <F> QueryFilter<F> or(List<QueryFilter<F>> subFilters) {
        return new QueryFilter<>(Kind.OR, null, null, Collections.unmodifiableList(new ArrayList<>(subFilters)));
    }

    public static <F> QueryFilter<F> not(QueryFilter<F> subFilter) {
        return new QueryFilter<>(Kind.NOT, null, null, Collections.singletonList(subFilter));
    }

    public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
        switch (kind) {
        case TRUE:
            return visitor.visitBooleanLiteralFilter(p, true);
        case FALSE:
            return visitor.visitBooleanLiteralFilter(p, false);
        case EQ:
            return visitor.visitEqualsFilter(p, field, value);
        case CO:
            return visitor.visitContainsFilter(p, field, value);
        case SW:
            return visitor.visitStartsWithFilter(p, field, value);
        case PR:
            return visitor.visitPresentFilter(p, field);
        case AND:
            return visitor.visitAndFilter(p, subFilters);
        case OR:
            return visitor.visitOrFilter(p, subFilters);
        default:
            return visitor.visitNotFilter(p, subFilters.get(0));
        }
    }

    public boolean matches(JsonValue json) {
        switch (kind) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        case AND:
            return subFilters.stream().allMatch(f -> f.matches(json));
        case OR:
            return subFilters.stream().anyMatch(f -> f.matches(json));
        case NOT:
            return !subFilters.get(0).matches(json);
        default:
            break;
        }
        JsonPointer pointer = field instanceof JsonPointer ? (JsonPointer) field : new JsonPointer(String.valueOf(field));
        JsonValue target = json.get(pointer);
        if (target == null || target.isNull()) {
            return false;
        }
        if (kind == Kind.PR) {
            return true;
        }
        if (target.isCollection()) {
            for (JsonValue element : target) {
                if (test(element.getObject())) {
                    return true;
                }
            }
            return false;
        }
        return test(target.getObject());
    }

    private boolean test(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        if (kind == Kind.EQ) {
            if (actual instanceof Number && value instanceof Number) {
                return ((Number) actual).doubleValue() == ((Number) value).doubleValue();
            }
            return actual instanceof String || actual instanceof Boolean || actual instanceof Number
                    ? String.valueOf(actual).equals(String.valueOf(value)) : false;
        }
        if (!(actual instanceof String)) {
            return false;
        }
        String text = ((String) actual).toLowerCase();
        String expected = String.valueOf(value).toLowerCase();
        return kind == Kind.CO ? text.contains(expected) : text.startsWith(expected);
    }

    @Override
    public String toString() {
        switch (kind) {
        case TRUE:
            return "true";
        case FALSE:
            return "false";
        case PR:
            return field + " pr";
        case EQ:
        case CO:
        case SW:
            return field + " " + kind.name().toLowerCase() + " " + literal(value);
        case NOT:
            return "!(" + subFilters.get(0) + ")";
        default:
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < subFilters.size(); i++) {
                if (i > 0) {
                    sb.append(kind == Kind.AND ? " and " : " or ");
                }
                sb.append(subFilters.get(i));
            }
            return sb.append(')').toString();
        }
    }

    private static String literal(Object value) {
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
