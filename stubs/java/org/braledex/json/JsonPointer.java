/* Stand-in for the JSON library's pointer (RFC 6901 style paths such as /a/b/0) into a JSON value. */
package org.braledex.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class JsonPointer implements Iterable<String> {
    private final List<String> tokens;

    public JsonPointer() {
        this.tokens = Collections.emptyList();
    }

    public JsonPointer(String pointer) {
        List<String> list = new ArrayList<>();
        if (pointer != null && !pointer.isEmpty() && !pointer.equals("/")) {
            String p = pointer.startsWith("/") ? pointer.substring(1) : pointer;
            for (String token : p.split("/", -1)) {
                list.add(token.replace("~1", "/").replace("~0", "~"));
            }
        }
        this.tokens = Collections.unmodifiableList(list);
    }

    private JsonPointer(List<String> tokens) {
        this.tokens = Collections.unmodifiableList(tokens);
    }

    public int size() {
        return tokens.size();
    }

    public boolean isEmpty() {
        return tokens.isEmpty();
    }

    public String get(int index) {
        return tokens.get(index);
    }

    public String leaf() {
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    public JsonPointer parent() {
        return tokens.isEmpty() ? null : new JsonPointer(new ArrayList<>(tokens.subList(0, tokens.size() - 1)));
    }

    public JsonPointer child(String child) {
        List<String> list = new ArrayList<>(tokens);
        list.add(child);
        return new JsonPointer(list);
    }

    public JsonPointer child(int index) {
        return child(String.valueOf(index));
    }

    @Override
    public Iterator<String> iterator() {
        return tokens.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonPointer && tokens.equals(((JsonPointer) o).tokens);
    }

    @Override
    public int hashCode() {
        return tokens.hashCode();
    }

    @Override
    public String toString() {
        if (tokens.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            sb.append('/').append(token.replace("~", "~0").replace("/", "~1"));
        }
        return sb.toString();
    }
}
