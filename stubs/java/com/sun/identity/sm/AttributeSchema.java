/* Stand-in for the server's SMS attribute schema: one attribute of a service schema, read from the schema data file
 * (stubs/resources/com/sun/identity/sm/SmsServices.json). */
package com.sun.identity.sm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AttributeSchema {

    /**
     * The server's schema language also has signature and validator attribute types, which this
     * enum lacks, so a schema entry of either type fails in the constructor's valueOf.
     */
    public enum Type {
        SINGLE,
        LIST,
        SINGLE_CHOICE,
        MULTIPLE_CHOICE;

        public boolean isSingle() {
            return this == SINGLE || this == SINGLE_CHOICE;
        }
    }

    /**
     * The server's AttributeSchema.Syntax has many more syntaxes than these six, such as email,
     * URL, DN and date; a schema entry naming one of them makes the constructor's valueOf throw
     * IllegalArgumentException.
     */
    public enum Syntax {
        STRING,
        BOOLEAN,
        NUMBER,
        DECIMAL,
        PASSWORD,
        JSON
    }

    private final String name;
    private final String resourceName;
    private final String i18nKey;
    private final String section;
    private final Type type;
    private final Syntax syntax;
    private final boolean optional;
    private final boolean hidden;
    private final String validator;
    private final Set<String> defaults;
    private final Map<String, String> choices;
    private final String choiceValuesClass;
    private final String defaultValuesClass;

    @SuppressWarnings("unchecked")
    AttributeSchema(Map<String, Object> def) {
        this.name = (String) def.get("name");
        this.resourceName = (String) def.getOrDefault("resourceName", name);
        this.i18nKey = (String) def.getOrDefault("i18nKey", name);
        this.section = (String) def.get("section");
        this.type = Type.valueOf(((String) def.getOrDefault("type", "single")).toUpperCase(Locale.ROOT));
        this.syntax = Syntax.valueOf(((String) def.getOrDefault("syntax", "string")).toUpperCase(Locale.ROOT));
        this.optional = Boolean.TRUE.equals(def.get("optional"));
        this.hidden = Boolean.TRUE.equals(def.get("hidden"));
        this.validator = (String) def.get("validator");
        Set<String> values = new LinkedHashSet<>();
        Object dflt = def.get("default");
        if (dflt instanceof List) {
            ((List<Object>) dflt).forEach(v -> values.add(String.valueOf(v)));
        } else if (dflt != null) {
            values.add(String.valueOf(dflt));
        }
        this.defaults = Collections.unmodifiableSet(values);
        Map<String, String> choiceMap = new LinkedHashMap<>();
        Object ch = def.get("choices");
        if (ch instanceof Map) {
            ((Map<String, Object>) ch).forEach((k, v) -> choiceMap.put(k, String.valueOf(v)));
        } else if (ch instanceof List) {
            ((List<Object>) ch).forEach(v -> choiceMap.put(String.valueOf(v), String.valueOf(v)));
        }
        this.choices = Collections.unmodifiableMap(choiceMap);
        this.choiceValuesClass = (String) def.get("choiceValuesClass");
        this.defaultValuesClass = (String) def.get("defaultValuesClass");
    }

    public String getName() {
        return name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getI18NKey() {
        return i18nKey;
    }

    public String getSection() {
        return section;
    }

    public Type getType() {
        return type;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isHiddenInConfigUI() {
        return hidden;
    }

    public String getValidator() {
        return validator;
    }

    public Set<String> getDefaultValues() {
        if (defaultValuesClass != null) {
            return new LinkedHashSet<>(newInstance(defaultValuesClass, DefaultValues.class).getDefaultValues());
        }
        return new LinkedHashSet<>(defaults);
    }

    public String[] getChoiceValues() {
        return getChoiceValuesMap().keySet().toArray(new String[0]);
    }

    public Map<String, String> getChoiceValuesMap() {
        return getChoiceValuesMap(Collections.emptyMap());
    }

    public Map<String, String> getChoiceValuesMap(Map<String, Object> envParams) {
        if (choiceValuesClass != null) {
            return new LinkedHashMap<>(newInstance(choiceValuesClass, ChoiceValues.class)
                    .getChoiceValues(envParams == null ? Collections.emptyMap() : envParams));
        }
        return new LinkedHashMap<>(choices);
    }

    private static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot use " + className + " as " + type.getSimpleName(), e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
