/* Stand-in support for the server's SMS store: the one in-memory store behind ServiceSchemaManager,
 * ServiceConfigManager and ServiceConfig. Schemas come from SmsServices.json (beside this class), configurations from
 * the "sms" section of the seed file, then from the callers. */
package com.sun.identity.sm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.stubs.Seed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SmsStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmsStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static final String DEFAULT_STORE = "";
    private static SmsStore instance;

    static final class Service {
        final String name;
        final String version;
        final String resourceName;
        final String i18nFileName;
        final String i18nKey;
        final Map<SchemaType, ServiceSchema> schemas = new LinkedHashMap<>();

        Service(String name, String version, String resourceName, String i18nFileName, String i18nKey) {
            this.name = name;
            this.version = version;
            this.resourceName = resourceName;
            this.i18nFileName = i18nFileName;
            this.i18nKey = i18nKey;
        }
    }

    static final class Node {
        final String serviceName;
        final String name;
        final String schemaId;
        final ServiceSchema schema;
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();
        final Map<String, Node> subConfigs = new LinkedHashMap<>();
        boolean stored;

        Node(String serviceName, String name, String schemaId, ServiceSchema schema) {
            this.serviceName = serviceName;
            this.name = name;
            this.schemaId = schemaId;
            this.schema = schema;
        }
    }

    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Node> globalConfigs = new LinkedHashMap<>();
    // data store -> realm -> service -> the realm's configuration
    private final Map<String, Map<String, Map<String, Node>>> orgConfigs = new LinkedHashMap<>();

    static synchronized SmsStore get() {
        if (instance == null) {
            instance = new SmsStore();
            instance.loadSchemas();
            instance.loadSeed();
        }
        return instance;
    }

    static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    // a realm given as path ("/a/b") or DN ("o=b,o=a,ou=services,dc=...") as a lower-case path
    static String realmKey(String realm) {
        if (realm == null || realm.trim().isEmpty()) {
            return "/";
        }
        StringBuilder path = new StringBuilder();
        if (realm.contains("=")) {
            for (String rdn : realm.split(",")) {
                String[] parts = rdn.trim().split("=", 2);
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase("o")) {
                    path.insert(0, "/" + parts[1].trim());
                }
            }
        } else {
            for (String segment : realm.split("/")) {
                if (!segment.trim().isEmpty()) {
                    path.append('/').append(segment.trim());
                }
            }
        }
        return path.length() == 0 ? "/" : key(path.toString());
    }

    @SuppressWarnings("unchecked")
    private void loadSchemas() {
        try (InputStream in = SmsStore.class.getResourceAsStream("SmsServices.json")) {
            if (in == null) {
                throw new IllegalStateException("SmsServices.json is missing beside " + SmsStore.class.getName());
            }
            Map<String, Map<String, Object>> defs = MAPPER.readValue(in, Map.class);
            defs.forEach((name, def) -> {
                String version = (String) def.getOrDefault("version", "1.0");
                String bundle = (String) def.getOrDefault("i18nFileName", "com.sun.identity.sm.smsServices");
                String i18nKey = (String) def.getOrDefault("i18nKey", name);
                Service service = new Service(name, version, (String) def.getOrDefault("resourceName", name),
                        bundle, i18nKey);
                for (SchemaType type : SchemaType.values()) {
                    Map<String, Object> schemaDef = (Map<String, Object>) def.get(type.getType());
                    if (schemaDef != null) {
                        service.schemas.put(type, new ServiceSchema(name, null, type, bundle,
                                service.resourceName, i18nKey, schemaDef));
                    }
                }
                services.put(key(name), service);
            });
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the SMS schema data file", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadSeed() {
        Map<String, Object> section;
        try {
            Object sms = Seed.data().get("sms").getObject();
            section = sms instanceof Map ? (Map<String, Object>) sms : Map.of();
        } catch (RuntimeException e) {
            LOGGER.warn("No SMS seed data: {}", e.getMessage());
            return;
        }
        try {
            for (Map.Entry<String, Object> global : ((Map<String, Object>) section.getOrDefault("global", Map.of()))
                    .entrySet()) {
                fill(globalConfig(global.getKey()), (Map<String, Object>) global.getValue());
            }
            for (Map.Entry<String, Object> realm : ((Map<String, Object>) section.getOrDefault("realms", Map.of()))
                    .entrySet()) {
                for (Map.Entry<String, Object> cfg : ((Map<String, Object>) realm.getValue()).entrySet()) {
                    fill(orgConfig(DEFAULT_STORE, realm.getKey(), cfg.getKey(), true), (Map<String, Object>) cfg.getValue());
                }
            }
        } catch (SMSException e) {
            throw new IllegalStateException("Bad SMS seed data: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void fill(Node node, Map<String, Object> cfg) throws SMSException {
        node.stored = true;
        setAttributes(node, seedAttributes((Map<String, Object>) cfg.getOrDefault("attrs", Map.of())), false);
        for (Map.Entry<String, Object> sub : ((Map<String, Object>) cfg.getOrDefault("sub", Map.of())).entrySet()) {
            Map<String, Object> subCfg = (Map<String, Object>) sub.getValue();
            Node child = subConfig(node, sub.getKey());
            if (child == null) {
                child = addSubConfig(node, sub.getKey(), (String) subCfg.get("schema"), Map.of());
            }
            fill(child, subCfg);
        }
    }

    private static Map<String, Set<String>> seedAttributes(Map<String, Object> attrs) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        attrs.forEach((name, value) -> {
            Set<String> values = new LinkedHashSet<>();
            if (value instanceof List) {
                ((List<?>) value).forEach(v -> values.add(seedValue(v)));
            } else if (value != null) {
                values.add(seedValue(value));
            }
            result.put(name, values);
        });
        return result;
    }

    private static String seedValue(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Service service(String serviceName) throws SMSException {
        Service service = services.get(key(serviceName));
        if (service == null) {
            throw new SMSException("No such service: " + serviceName);
        }
        return service;
    }

    synchronized Node globalConfig(String serviceName) throws SMSException {
        Service service = service(serviceName);
        ServiceSchema schema = service.schemas.get(SchemaType.GLOBAL);
        if (schema == null) {
            throw new SMSException("Service " + serviceName + " has no global schema");
        }
        return globalConfigs.computeIfAbsent(key(serviceName), k -> new Node(service.name, "", "", schema));
    }

    synchronized Node orgConfig(String dataStore, String realm, String serviceName, boolean create)
            throws SMSException {
        Service service = service(serviceName);
        ServiceSchema schema = service.schemas.get(SchemaType.ORGANIZATION);
        if (schema == null) {
            throw new SMSException("Service " + serviceName + " has no organization schema");
        }
        Map<String, Node> realmConfigs = orgConfigs.computeIfAbsent(key(dataStore), k -> new LinkedHashMap<>())
                .computeIfAbsent(realmKey(realm), k -> new LinkedHashMap<>());
        Node node = realmConfigs.get(key(serviceName));
        if (node == null && (create || DEFAULT_STORE.equals(dataStore))) {
            node = new Node(service.name, "", "", schema);
            realmConfigs.put(key(serviceName), node);
        }
        return node;
    }

    synchronized Set<String> realms() {
        Set<String> realms = new TreeSet<>();
        realms.add("/");
        orgConfigs.values().forEach(byRealm -> byRealm.forEach((realm, configs) -> {
            if (configs.values().stream().anyMatch(n -> n.stored)) {
                realms.add(realm);
            }
        }));
        return realms;
    }

    synchronized boolean removeOrgConfig(String dataStore, String realm, String serviceName) {
        Map<String, Map<String, Node>> realms = orgConfigs.getOrDefault(key(dataStore), Map.of());
        Node removed = realms.getOrDefault(realmKey(realm), new LinkedHashMap<>()).remove(key(serviceName));
        return removed != null && removed.stored;
    }

    synchronized Map<String, Set<String>> attributes(Node node, boolean withDefaults) {
        Map<String, Set<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (withDefaults) {
            result.putAll(node.schema.getAttributeDefaults());
        }
        node.attributes.forEach((name, values) -> result.put(name, new LinkedHashSet<>(values)));
        return result;
    }

    synchronized void setAttributes(Node node, Map<String, Set<String>> attributes, boolean replaceAll)
            throws SMSException {
        Map<String, Set<String>> checked = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
            AttributeSchema schema = node.schema.getAttributeSchema(entry.getKey());
            if (schema == null) {
                throw new SMSException("Invalid attribute " + entry.getKey() + " for " + node.schema);
            }
            Set<String> values = entry.getValue() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(entry.getValue());
            validate(schema, values);
            checked.put(schema.getName(), values);
        }
        if (replaceAll) {
            node.attributes.clear();
        }
        node.stored = true;
        node.attributes.putAll(checked);
    }

    private static void validate(AttributeSchema schema, Set<String> values) throws SMSException {
        String name = schema.getName();
        if (schema.getType().isSingle() && values.size() > 1) {
            throw new SMSException("Attribute " + name + " takes one value");
        }
        if (RequiredValueValidator.class.getSimpleName().equals(schema.getValidator())
                && !new RequiredValueValidator().validate(values)) {
            throw new SMSException("Attribute " + name + " needs a value");
        }
        Set<String> choices = schema.getType() == AttributeSchema.Type.SINGLE_CHOICE
                || schema.getType() == AttributeSchema.Type.MULTIPLE_CHOICE
                ? schema.getChoiceValuesMap().keySet() : Set.of();
        for (String value : values) {
            if (value == null) {
                throw new SMSException("Attribute " + name + " has a null value");
            }
            if (!choices.isEmpty() && !choices.contains(value)) {
                throw new SMSException("Attribute " + name + " does not allow the value " + value);
            }
            if (schema.getSyntax() == AttributeSchema.Syntax.BOOLEAN
                    && !"true".equals(value) && !"false".equals(value)) {
                throw new SMSException("Attribute " + name + " takes true or false, not " + value);
            }
            if (schema.getSyntax() == AttributeSchema.Syntax.NUMBER || schema.getSyntax() == AttributeSchema.Syntax.DECIMAL) {
                try {
                    if (schema.getSyntax() == AttributeSchema.Syntax.NUMBER) {
                        Long.parseLong(value.trim());
                    } else {
                        Double.parseDouble(value.trim());
                    }
                } catch (NumberFormatException e) {
                    throw new SMSException("Attribute " + name + " takes a number, not " + value);
                }
            }
        }
    }

    synchronized Node subConfig(Node parent, String name) {
        Node node = parent.subConfigs.get(key(name));
        ServiceSchema subSchema = parent.schema.subSchema(name);
        if (node == null && subSchema != null && !subSchema.supportsMultipleConfigurations()) {
            node = new Node(parent.serviceName, subSchema.getName(), subSchema.getName(), subSchema);
            parent.subConfigs.put(key(name), node);
        }
        return node;
    }

    synchronized Set<String> subConfigNames(Node parent) {
        Set<String> names = new LinkedHashSet<>();
        parent.subConfigs.values().forEach(n -> names.add(n.name));
        return names;
    }

    synchronized Node addSubConfig(Node parent, String name, String schemaId, Map<String, Set<String>> attributes) throws SMSException {
        if (name == null || name.trim().isEmpty()) {
            throw new SMSException("A sub-configuration needs a name");
        }
        if (parent.subConfigs.containsKey(key(name))) {
            throw new SMSException("Sub-configuration " + name + " exists already");
        }
        ServiceSchema schema = parent.schema.subSchema(schemaId);
        if (schema == null) {
            if (schemaId != null && !schemaId.isEmpty() && !parent.schema.supportsMultipleConfigurations()) {
                throw new SMSException("No sub-schema " + schemaId + " in " + parent.schema);
            }
            schema = parent.schema;
        }
        Node node = new Node(parent.serviceName, name, schema.getName() == null ? "" : schema.getName(), schema);
        parent.stored = true;
        setAttributes(node, attributes == null ? Map.of() : attributes, true);
        parent.subConfigs.put(key(name), node);
        return node;
    }

    synchronized void removeSubConfig(Node parent, String name) throws SMSException {
        if (parent.subConfigs.remove(key(name)) == null) {
            throw new SMSException("No sub-configuration " + name);
        }
    }
}
