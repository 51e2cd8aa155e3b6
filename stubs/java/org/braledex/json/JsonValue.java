/*
 * Stand-in for the JSON library's value wrapper: a JSON value held as plain Java objects (Map, List, String,
 * Number, Boolean, null) together with its pointer from the root it was read from.
 */
package org.braledex.json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.braledex.http.util.Json;
import org.braledex.util.Function;

public class JsonValue implements Cloneable, Iterable<JsonValue> {
    private Object object;
    private final JsonPointer pointer;

    public JsonValue(Object object) {
        this(object, new JsonPointer());
    }

    public JsonValue(Object object, JsonPointer pointer) {
        this.object = unwrap(object);
        this.pointer = pointer == null ? new JsonPointer() : pointer;
    }

    public static JsonValue json(Object object) {
        return object instanceof JsonValue ? (JsonValue) object : new JsonValue(object);
    }

    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, ?>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, ?> field : fields) {
            map.put(field.getKey(), unwrap(field.getValue()));
        }
        return map;
    }

    public static Map<String, Object> object(int size) {
        return new LinkedHashMap<>(Math.max(size, 1) * 2);
    }

    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, unwrap(value));
    }

    public static List<Object> array(Object... values) {
        List<Object> list = new ArrayList<>(values.length);
        for (Object value : values) {
            list.add(unwrap(value));
        }
        return list;
    }

    private static Object unwrap(Object value) {
        while (value instanceof JsonValue) {
            value = ((JsonValue) value).getObject();
        }
        return value;
    }

    @com.fasterxml.jackson.annotation.JsonValue
    public Object getObject() {
        return object;
    }

    private void setObject(Object object) {
        this.object = unwrap(object);
    }

    public JsonPointer getPointer() {
        return pointer;
    }

    public boolean isNull() {
        return object == null;
    }

    public boolean isNotNull() {
        return object != null;
    }

    public boolean isMap() {
        return object instanceof Map;
    }

    public boolean isList() {
        return object instanceof List;
    }

    public boolean isCollection() {
        return object instanceof Collection;
    }

    public boolean isNumber() {
        return object instanceof Number;
    }

    public boolean isDefined(String key) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).containsKey(key);
        }
        Integer index = toIndex(key);
        return index != null && object instanceof List && index < ((List<?>) object).size();
    }

    public JsonValue get(String key) {
        Object child = null;
        if (object instanceof Map) {
            child = ((Map<?, ?>) object).get(key);
        } else if (object instanceof List) {
            Integer index = toIndex(key);
            if (index != null && index < ((List<?>) object).size()) {
                child = ((List<?>) object).get(index);
            }
        }
        return new JsonValue(child, pointer.child(key));
    }

    public JsonValue get(int index) {
        Object child = null;
        if (object instanceof List && index >= 0 && index < ((List<?>) object).size()) {
            child = ((List<?>) object).get(index);
        }
        return new JsonValue(child, pointer.child(index));
    }

    public JsonValue get(JsonPointer path) {
        JsonValue current = this;
        for (String token : path) {
            if (!current.isDefined(token)) {
                return null;
            }
            current = current.get(token);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public JsonValue put(String key, Object value) {
        if (object instanceof Map) {
            ((Map<String, Object>) object).put(key, unwrap(value));
        } else if (object instanceof List && toIndex(key) != null) {
            put(toIndex(key), value);
        } else {
            throw new JsonValueException(this, "Expecting a map");
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public JsonValue put(int index, Object value) {
        List<Object> list = (List<Object>) expect(List.class).getObject();
        if (index == list.size()) {
            list.add(unwrap(value));
        } else {
            list.set(index, unwrap(value));
        }
        return this;
    }

    public JsonValue putPermissive(JsonPointer path, Object value) {
        if (path.isEmpty()) {
            setObject(value);
            return this;
        }
        JsonValue current = this;
        for (int i = 0; i < path.size() - 1; i++) {
            String token = path.get(i);
            if (!current.isDefined(token) || current.get(token).isNull()) {
                current.put(token, new LinkedHashMap<String, Object>());
            }
            current = current.get(token);
        }
        current.put(path.leaf(), value);
        return this;
    }

    public JsonValue add(String key, Object value) {
        if (isDefined(key)) {
            throw new JsonValueException(this, "Key already present: " + key);
        }
        return put(key, value);
    }

    @SuppressWarnings("unchecked")
    public JsonValue add(Object value) {
        ((List<Object>) expect(List.class).getObject()).add(unwrap(value));
        return this;
    }

    public JsonValue remove(String key) {
        if (object instanceof Map) {
            ((Map<?, ?>) object).remove(key);
        } else if (object instanceof List && toIndex(key) != null) {
            remove((int) toIndex(key));
        }
        return this;
    }

    public JsonValue remove(int index) {
        if (object instanceof List && index >= 0 && index < ((List<?>) object).size()) {
            ((List<?>) object).remove(index);
        }
        return this;
    }

    public JsonValue remove(JsonPointer path) {
        if (path.isEmpty()) {
            object = null;
            return this;
        }
        JsonValue parent = get(path.parent());
        if (parent != null) {
            parent.remove(path.leaf());
        }
        return this;
    }

    public Set<String> keys() {
        Set<String> keys = new LinkedHashSet<>();
        if (object instanceof Map) {
            for (Object key : ((Map<?, ?>) object).keySet()) {
                keys.add(String.valueOf(key));
            }
        } else if (object instanceof List) {
            for (int i = 0; i < ((List<?>) object).size(); i++) {
                keys.add(String.valueOf(i));
            }
        }
        return keys;
    }

    public int size() {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).size();
        }
        return object instanceof Collection ? ((Collection<?>) object).size() : 0;
    }

    @Override
    public Iterator<JsonValue> iterator() {
        List<JsonValue> children = new ArrayList<>();
        if (object instanceof Map) {
            for (String key : keys()) {
                children.add(get(key));
            }
        } else if (object instanceof Collection) {
            int i = 0;
            for (Object element : (Collection<?>) object) {
                children.add(new JsonValue(element, pointer.child(i++)));
            }
        }
        return children.iterator();
    }

    public Stream<JsonValue> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    public JsonValue defaultTo(Object defaultValue) {
        return object != null ? this : new JsonValue(defaultValue, pointer);
    }

    public JsonValue required() {
        if (object == null) {
            throw new JsonValueException(this, "Expecting a value");
        }
        return this;
    }

    public JsonValue expect(Class<?> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonValueException(this, "Expecting a " + type.getSimpleName());
        }
        return this;
    }

    public <V, E extends Exception> V as(Function<JsonValue, V, E> function) throws E {
        return function.apply(this);
    }

    public String asString() {
        return (String) expect(String.class).getObject();
    }

    public Boolean asBoolean() {
        return (Boolean) expect(Boolean.class).getObject();
    }

    public Number asNumber() {
        return (Number) expect(Number.class).getObject();
    }

    public Integer asInteger() {
        Number number = asNumber();
        return number == null ? null : number.intValue();
    }

    public Long asLong() {
        Number number = asNumber();
        return number == null ? null : number.longValue();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        return (Map<String, Object>) expect(Map.class).getObject();
    }

    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        if (object instanceof Collection && !(object instanceof List)) {
            return new ArrayList<>((Collection<Object>) object);
        }
        return (List<Object>) expect(List.class).getObject();
    }

    public <T> List<T> asList(Class<T> type) {
        if (object == null) {
            return null;
        }
        expect(Collection.class);
        List<T> result = new ArrayList<>();
        for (JsonValue child : this) {
            result.add(type.cast(child.expect(type).getObject()));
        }
        return result;
    }

    public <T> Set<T> asSet(Class<T> type) {
        List<T> list = asList(type);
        return list == null ? null : new LinkedHashSet<>(list);
    }

    @Override
    public JsonValue clone() {
        Object shallow = object;
        if (object instanceof Map) {
            shallow = new LinkedHashMap<>((Map<?, ?>) object);
        } else if (object instanceof Collection) {
            shallow = new ArrayList<>((Collection<?>) object);
        }
        return new JsonValue(shallow, pointer);
    }

    public JsonValue copy() {
        return new JsonValue(deepCopy(object), pointer);
    }

    private static Object deepCopy(Object value) {
        value = unwrap(value);
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), deepCopy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(deepCopy(element));
            }
            return list;
        }
        return value;
    }

    private static Integer toIndex(String key) {
        if (key == null || key.isEmpty() || key.length() > 9) {
            return null;
        }
        for (char c : key.toCharArray()) {
            if (c < '0' || c > '9') {
                return null;
            }
        }
        return Integer.parseInt(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonValue && Objects.equals(deepCopy(object), deepCopy(((JsonValue) o).object));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deepCopy(object));
    }

    @Override
    public String toString() {
        try {
            return new String(Json.writeJson(object), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JsonException("Cannot write JSON", e);
        }
    }
}
