/* Stand-in for the server's SMS service schema: the global, organization (realm) or dynamic schema of a service, or
 * one of its sub-schemas, read from the schema data file (stubs/resources/com/sun/identity/sm/SmsServices.json). */
package com.sun.identity.sm;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ServiceSchema {
    private final String serviceName;
    private final String name;
    private final SchemaType type;
    private final String i18nFileName;
    private final String i18nKey;
    private final String resourceName;
    private final boolean multiple;
    private final Map<String, AttributeSchema> attributes = new LinkedHashMap<>();
    private final Map<String, ServiceSchema> subSchemas = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    ServiceSchema(String serviceName, String name, SchemaType type, String i18nFileName,
            String defaultResourceName, String defaultI18nKey, Map<String, Object> def) {
        this.serviceName = serviceName;
        this.name = name;
        this.type = type;
        this.i18nFileName = i18nFileName;
        this.i18nKey = (String) def.getOrDefault("i18nKey", defaultI18nKey);
        this.resourceName = (String) def.getOrDefault("resourceName", defaultResourceName);
        this.multiple = Boolean.TRUE.equals(def.get("multiple"));
        for (Map<String, Object> attr : (List<Map<String, Object>>) def.getOrDefault("attributes", List.of())) {
            AttributeSchema schema = new AttributeSchema(attr);
            attributes.put(key(schema.getName()), schema);
        }
        ((Map<String, Map<String, Object>>) def.getOrDefault("subSchemas", Map.of())).forEach((subName, subDef) ->
                subSchemas.put(key(subName), new ServiceSchema(serviceName, subName, type, i18nFileName,
                        subName, subName, subDef)));
    }

    static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getName() {
        return name;
    }

    public SchemaType getServiceType() {
        return type;
    }

    public String getI18NFileName() {
        return i18nFileName;
    }

    public String getI18NKey() {
        return i18nKey;
    }

    public String getResourceName() {
        return resourceName;
    }

    public boolean supportsMultipleConfigurations() {
        return multiple;
    }

    public Set<AttributeSchema> getAttributeSchemas() {
        return new LinkedHashSet<>(attributes.values());
    }

    public AttributeSchema getAttributeSchema(String attributeName) {
        return attributes.get(key(attributeName));
    }

    public Set<String> getAttributeSchemaNames() {
        Set<String> names = new LinkedHashSet<>();
        attributes.values().forEach(a -> names.add(a.getName()));
        return names;
    }

    public Map<String, Set<String>> getAttributeDefaults() {
        Map<String, Set<String>> defaults = new LinkedHashMap<>();
        attributes.values().forEach(a -> defaults.put(a.getName(), a.getDefaultValues()));
        return defaults;
    }

    public Set<String> getSubSchemaNames() throws SMSException {
        Set<String> names = new LinkedHashSet<>();
        subSchemas.values().forEach(s -> names.add(s.getName()));
        return Collections.unmodifiableSet(names);
    }

    public ServiceSchema getSubSchema(String subSchemaName) throws SMSException {
        return subSchemas.get(key(subSchemaName));
    }

    ServiceSchema subSchema(String subSchemaName) {
        return subSchemas.get(key(subSchemaName));
    }

    @Override
    public String toString() {
        return serviceName + (name == null ? "" : "/" + name) + " (" + type.getType() + ")";
    }
}
