/* Stand-in for the server's SMS <-> JSON converter: maps a configuration's attribute map to JSON and back by the
 * service schema (resource names, sections, single and multiple values, booleans, numbers, JSON-valued strings). */
package org.braledex.openam.core.sms;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.identity.sm.AttributeSchema;
import com.sun.identity.sm.ServiceSchema;
import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;

public class SmsJsonConverter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ServiceSchema schema;
    private final boolean includePasswords;

    public SmsJsonConverter(ServiceSchema schema, boolean includePasswords) {
        this.schema = schema;
        this.includePasswords = includePasswords;
    }

    public JsonValue toJson(Map<String, Set<String>> attributes, boolean withDefaults) {
        return toJson(null, attributes, withDefaults, JsonValue.json(JsonValue.object()));
    }

    public JsonValue toJson(String realm, Map<String, Set<String>> attributes, boolean withDefaults) {
        return toJson(realm, attributes, withDefaults, JsonValue.json(JsonValue.object()));
    }

    public JsonValue toJson(String realm, Map<String, Set<String>> attributes, boolean withDefaults, JsonValue json) {
        Map<String, Set<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (attributes != null) {
            attributes.forEach((name, set) -> {
                if (name != null) {
                    values.put(name, set);
                }
            });
        }
        for (AttributeSchema attribute : schema.getAttributeSchemas()) {
            if (attribute.getSyntax() == AttributeSchema.Syntax.PASSWORD && !includePasswords) {
                continue;
            }
            Set<String> set = values.containsKey(attribute.getName()) ? values.get(attribute.getName())
                    : withDefaults ? attribute.getDefaultValues() : null;
            if (set == null) {
                continue;
            }
            Object value;
            if (attribute.getType().isSingle()) {
                value = set.isEmpty() ? null : toJsonValue(attribute, set.iterator().next());
            } else {
                List<Object> list = JsonValue.array();
                set.forEach(v -> list.add(toJsonValue(attribute, v)));
                value = list;
            }
            if (attribute.getSection() == null) {
                json.put(attribute.getResourceName(), value);
            } else {
                if (!json.isDefined(attribute.getSection())) {
                    json.put(attribute.getSection(), JsonValue.object());
                }
                json.get(attribute.getSection()).put(attribute.getResourceName(), value);
            }
        }
        return json;
    }

    private static Object toJsonValue(AttributeSchema attribute, String value) {
        if (value == null) {
            return null;
        }
        try {
            switch (attribute.getSyntax()) {
            case BOOLEAN:
                return Boolean.parseBoolean(value.trim());
            case NUMBER:
                long number = Long.parseLong(value.trim());
                return number == (int) number ? (Object) (int) number : (Object) number;
            case DECIMAL:
                return Double.parseDouble(value.trim());
            case JSON:
                return MAPPER.readValue(value, Object.class);
            default:
                return value;
            }
        } catch (NumberFormatException | JsonProcessingException e) {
            return value;
        }
    }

    public Map<String, Set<String>> fromJson(JsonValue json) {
        return fromJson(null, json);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> fromJson(String realm, JsonValue json) {
        if (json == null || !json.isMap()) {
            throw new JsonException("Expected a JSON object for " + schema.getServiceName());
        }
        Map<String, String> sections = getAttributeNameToSection();
        Set<String> sectionNames = new LinkedHashSet<>(sections.values());
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) json.getObject()).entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_")) {
                continue;
            }
            if (sectionNames.contains(key) && !isTopLevelAttribute(key)) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (!(entry.getValue() instanceof Map)) {
                    throw new JsonException("Section " + key + " must be a JSON object");
                }
                for (Map.Entry<String, Object> inner : ((Map<String, Object>) entry.getValue()).entrySet()) {
                    if (!inner.getKey().startsWith("_")) {
                        put(result, realm, find(key, inner.getKey()), inner.getValue());
                    }
                }
            } else {
                put(result, realm, find(null, key), entry.getValue());
            }
        }
        return result;
    }

    private boolean isTopLevelAttribute(String resourceName) {
        return schema.getAttributeSchemas().stream()
                .anyMatch(a -> a.getSection() == null && a.getResourceName().equals(resourceName));
    }

    private AttributeSchema find(String section, String resourceName) {
        for (AttributeSchema attribute : schema.getAttributeSchemas()) {
            if (attribute.getResourceName().equals(resourceName)
                    && (section == null ? attribute.getSection() == null : section.equals(attribute.getSection()))) {
                return attribute;
            }
        }
        throw new JsonException("Invalid attribute specified: " + (section == null ? "" : section + "/")
                + resourceName);
    }

    private void put(Map<String, Set<String>> result, String realm, AttributeSchema attribute, Object value) {
        Set<String> values = new LinkedHashSet<>();
        if (attribute.getType().isSingle() || attribute.getSyntax() == AttributeSchema.Syntax.JSON
                && !(value instanceof List)) {
            if (value != null) {
                values.add(toSmsValue(attribute, value));
            }
        } else if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                if (item == null) {
                    throw new JsonException("Null in the values of " + attribute.getResourceName());
                }
                values.add(toSmsValue(attribute, item));
            }
        } else if (value != null) {
            throw new JsonException("The value of " + attribute.getResourceName() + " must be an array");
        }
        if (attribute.getType() == AttributeSchema.Type.SINGLE_CHOICE
                || attribute.getType() == AttributeSchema.Type.MULTIPLE_CHOICE) {
            Set<String> choices = attribute.getChoiceValuesMap(
                    realm == null ? Map.of() : Map.of("realm", realm)).keySet();
            for (String v : values) {
                if (!choices.isEmpty() && !choices.contains(v)) {
                    throw new JsonException("Invalid value " + v + " for " + attribute.getResourceName()
                            + ", expected one of " + choices);
                }
            }
        }
        result.put(attribute.getName(), values);
    }

    private static String toSmsValue(AttributeSchema attribute, Object value) {
        String name = attribute.getResourceName();
        switch (attribute.getSyntax()) {
        case JSON:
            try {
                return MAPPER.writeValueAsString(value);
            } catch (JsonProcessingException e) {
                throw new JsonException("The value of " + name + " cannot be written as JSON", e);
            }
        case BOOLEAN:
            if (value instanceof Boolean
                    || value instanceof String && ("true".equalsIgnoreCase((String) value)
                    || "false".equalsIgnoreCase((String) value))) {
                return String.valueOf(value).toLowerCase();
            }
            throw new JsonException("The value of " + name + " must be a boolean");
        case NUMBER:
            if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
                return String.valueOf(((Number) value).longValue());
            }
            if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                return ((String) value).trim();
            }
            throw new JsonException("The value of " + name + " must be a whole number");
        case DECIMAL:
            if (value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
                return String.valueOf(value).trim();
            }
            throw new JsonException("The value of " + name + " must be a number");
        default:
            if (value instanceof Map || value instanceof Collection) {
                throw new JsonException("The value of " + name + " must be a string");
            }
            return String.valueOf(value);
        }
    }

    public Map<String, String> getAttributeNameToSection() {
        Map<String, String> sections = new LinkedHashMap<>();
        schema.getAttributeSchemas().stream().filter(a -> a.getSection() != null)
                .forEach(a -> sections.put(a.getName(), a.getSection()));
        return sections;
    }
}
