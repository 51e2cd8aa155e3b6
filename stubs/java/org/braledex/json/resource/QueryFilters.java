/*
 * Stand-in for the resource library's query filter parser: reads a "_queryFilter" string such as
 * {@code /name eq "bob" and !(age pr)} into a filter over JSON pointers.
 */
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonPointer;

public final class QueryFilters {
    private final String text;
    private int pos;

    private QueryFilters(String text) {
        this.text = text;
    }

    public static QueryFilter<JsonPointer> parse(String filter) {
        if (filter == null || filter.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty query filter");
        }
        QueryFilters parser = new QueryFilters(filter);
        QueryFilter<JsonPointer> result = parser.parseOr();
        parser.skipSpace();
        if (parser.pos < filter.length()) {
            throw parser.error("Unexpected text");
        }
        return result;
    }

    private QueryFilter<JsonPointer> parseOr() {
        List<QueryFilter<JsonPointer>> operands = new ArrayList<>();
        operands.add(parseAnd());
        while (acceptWord("or")) {
            operands.add(parseAnd());
        }
        return operands.size() == 1 ? operands.get(0) : QueryFilter.or(operands);
    }

    private QueryFilter<JsonPointer> parseAnd() {
        List<QueryFilter<JsonPointer>> operands = new ArrayList<>();
        operands.add(parseUnary());
        while (acceptWord("and")) {
            operands.add(parseUnary());
        }
        return operands.size() == 1 ? operands.get(0) : QueryFilter.and(operands);
    }

    private QueryFilter<JsonPointer> parseUnary() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("Filter ends early");
        }
        char c = text.charAt(pos);
        if (c == '!') {
            pos++;
            return QueryFilter.not(parseUnary());
        }
        if (c == '(') {
            pos++;
            QueryFilter<JsonPointer> inner = parseOr();
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw error("Missing ')'");
            }
            pos++;
            return inner;
        }
        String token = readToken();
        if (token.equals("true")) {
            return QueryFilter.alwaysTrue();
        }
        if (token.equals("false")) {
            return QueryFilter.alwaysFalse();
        }
        JsonPointer field = new JsonPointer(token);
        String op = readToken().toLowerCase();
        switch (op) {
        case "pr":
            return QueryFilter.present(field);
        case "eq":
            return QueryFilter.equalTo(field, readValue());
        case "co":
            return QueryFilter.contains(field, readValue());
        case "sw":
            return QueryFilter.startsWith(field, readValue());
        // Here lt, le, gt and ge fall to this error, though the library's parser accepts them as
        // ordering comparisons.
        default:
            throw error("Unknown operator '" + op + "'");
        }
    }

    private Object readValue() {
        skipSpace();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            char quote = text.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (pos < text.length() && text.charAt(pos) != quote) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                }
                sb.append(c);
            }
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            pos++;
            return sb.toString();
        }
        String token = readToken();
        switch (token) {
        case "true":
            return Boolean.TRUE;
        case "false":
            return Boolean.FALSE;
        case "null":
            return null;
        default:
            try {
                if (token.contains(".") || token.contains("e") || token.contains("E")) {
                    return Double.parseDouble(token);
                }
                return Long.parseLong(token);
            } catch (NumberFormatException e) {
                throw error("Bad value '" + token + "'");
            }
        }
    }

    private boolean acceptWord(String word) {
        skipSpace();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '('
                || text.charAt(end) == '!')) {
            pos = end;
            return true;
        }
        return false;
    }

    private String readToken() {
        skipSpace();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != '('
                && text.charAt(pos) != ')') {
            pos++;
        }
        if (start == pos) {
            throw error("Expected a token");
        }
        return text.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + " in query filter '" + text + "'");
    }
}
