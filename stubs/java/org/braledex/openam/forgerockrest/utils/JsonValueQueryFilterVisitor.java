/*
 * Stand-in for the server's query filter evaluator: tells whether a JSON value matches a query filter whose fields
 * are JSON pointers into it.
 */
package org.braledex.openam.forgerockrest.utils;

import java.util.List;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryFilter;
import org.braledex.json.resource.QueryFilterVisitor;

public class JsonValueQueryFilterVisitor implements QueryFilterVisitor<Boolean, JsonValue, JsonPointer> {

    @Override
    public Boolean visitAndFilter(JsonValue value, List<QueryFilter<JsonPointer>> subFilters) {
        for (QueryFilter<JsonPointer> filter : subFilters) {
            if (!filter.accept(this, value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean visitOrFilter(JsonValue value, List<QueryFilter<JsonPointer>> subFilters) {
        for (QueryFilter<JsonPointer> filter : subFilters) {
            if (filter.accept(this, value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean visitNotFilter(JsonValue value, QueryFilter<JsonPointer> subFilter) {
        return !subFilter.accept(this, value);
    }

    @Override
    public Boolean visitBooleanLiteralFilter(JsonValue value, boolean literal) {
        return literal;
    }

    @Override
    public Boolean visitPresentFilter(JsonValue value, JsonPointer field) {
        JsonValue target = value.get(field);
        return target != null && target.isNotNull();
    }

    @Override
    public Boolean visitEqualsFilter(JsonValue value, JsonPointer field, Object assertion) {
        return anyMatch(value.get(field), actual -> {
            if (actual instanceof Number && assertion instanceof Number) {
                return ((Number) actual).doubleValue() == ((Number) assertion).doubleValue();
            }
            return String.valueOf(actual).equals(String.valueOf(assertion));
        });
    }

    @Override
    public Boolean visitContainsFilter(JsonValue value, JsonPointer field, Object assertion) {
        return anyMatch(value.get(field), actual -> actual instanceof String
                && ((String) actual).toLowerCase().contains(String.valueOf(assertion).toLowerCase()));
    }

    @Override
    public Boolean visitStartsWithFilter(JsonValue value, JsonPointer field, Object assertion) {
        return anyMatch(value.get(field), actual -> actual instanceof String
                && ((String) actual).toLowerCase().startsWith(String.valueOf(assertion).toLowerCase()));
    }

    private boolean anyMatch(JsonValue target, Predicate<Object> test) {
        if (target == null || target.isNull()) {
            return false;
        }
        if (target.isCollection()) {
            for (JsonValue element : target) {
                if (element.isNotNull() && test.test(element.getObject())) {
                    return true;
                }
            }
            return false;
        }
        return test.test(target.getObject());
    }
}
