/*
 * Stand-in support for the server's identity repository: users, agents and agent groups with their attributes,
 * per realm, held in memory and seeded from section "identities" of the seed file.
 */
package com.sun.identity.idm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realms;
import org.braledex.stubs.Seed;

final class IdentityStore {
    private static Map<String, Map<String, Map<String, Entry>>> realms;

    private IdentityStore() {
    }

    private static final class Entry {
        private final String name;
        private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        private Entry(String name) {
            this.name = name;
        }
    }

    static String realmPath(String realm) {
        return Realms.of(realm).asPath();
    }

    private static Map<String, Map<String, Map<String, Entry>>> realms() {
        if (realms == null) {
            realms = new HashMap<>();
            JsonValue seedRealms = Seed.data().get("identities").get("realms");
            if (seedRealms.isMap()) {
                for (String realm : seedRealms.keys()) {
                    JsonValue data = seedRealms.get(realm);
                    seedStore(realm, IdType.USER, data.get("users"));
                    seedStore(realm, IdType.AGENT, data.get("agents"));
                    seedStore(realm, IdType.AGENTGROUP, data.get("agentgroups"));
                }
            }
        }
        return realms;
    }

    private static void seedStore(String realm, IdType type, JsonValue identities) {
        Map<String, Entry> store = store(realm, type);
        if (!identities.isMap()) {
            return;
        }
        for (String name : identities.keys()) {
            Entry entry = new Entry(name);
            JsonValue attributes = identities.get(name);
            for (String attribute : attributes.keys()) {
                JsonValue value = attributes.get(attribute);
                Set<String> values = new LinkedHashSet<>();
                if (value.isList()) {
                    value.forEach(v -> values.add(v.asString()));
                } else if (value.isNotNull()) {
                    values.add(String.valueOf(value.getObject()));
                }
                entry.attributes.put(attribute, values);
            }
            store.put(name.toLowerCase(), entry);
        }
    }

    private static Map<String, Entry> store(String realm, IdType type) {
        return realms.computeIfAbsent(realmPath(realm).toLowerCase(), r -> new HashMap<>())
                .computeIfAbsent(type.storeName(), s -> new LinkedHashMap<>());
    }

    private static Entry find(String realm, IdType type, String name) {
        realms();
        return name == null ? null : store(realm, type).get(name.toLowerCase());
    }

    private static Entry existing(String realm, IdType type, String name) throws IdRepoException {
        Entry entry = find(realm, type, name);
        if (entry == null) {
            throw new IdRepoException("No " + type.getName() + " " + name + " in realm " + realmPath(realm),
                    IdRepoException.IDENTITY_NOT_FOUND);
        }
        return entry;
    }

    static synchronized boolean exists(String realm, IdType type, String name) {
        return find(realm, type, name) != null;
    }

    static synchronized String storedName(String realm, IdType type, String name) {
        Entry entry = find(realm, type, name);
        return entry == null ? null : entry.name;
    }

    static synchronized Map<String, Set<String>> read(String realm, IdType type, String name) throws IdRepoException {
        return copy(existing(realm, type, name).attributes);
    }

    static synchronized void create(String realm, IdType type, String name, Map<String, Set<String>> attributes)
            throws IdRepoException {
        if (find(realm, type, name) != null) {
            throw new IdRepoException("The " + type.getName() + " " + name + " already exists in realm "
                    + realmPath(realm), IdRepoException.IDENTITY_EXISTS);
        }
        Entry entry = new Entry(name);
        apply(entry, attributes, null);
        store(realm, type).put(name.toLowerCase(), entry);
    }

    static synchronized void modify(String realm, IdType type, String name, Map<String, Set<String>> toSet,
            Set<String> toRemove) throws IdRepoException {
        apply(existing(realm, type, name), toSet, toRemove);
    }

    static synchronized void delete(String realm, IdType type, String name) throws IdRepoException {
        existing(realm, type, name);
        store(realm, type).remove(name.toLowerCase());
    }

    static synchronized List<String> search(String realm, IdType type, String pattern) {
        realms();
        StringBuilder regex = new StringBuilder();
        for (String part : (pattern == null ? "*" : pattern).split("\\*", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        Pattern matcher = Pattern.compile(regex.substring(0, regex.length() - 2), Pattern.CASE_INSENSITIVE);
        List<String> names = new ArrayList<>();
        for (Entry entry : store(realm, type).values()) {
            if (matcher.matcher(entry.name).matches()) {
                names.add(entry.name);
            }
        }
        return names;
    }

    private static void apply(Entry entry, Map<String, Set<String>> toSet, Set<String> toRemove) {
        if (toRemove != null) {
            for (String attribute : toRemove) {
                entry.attributes.keySet().removeIf(attribute::equalsIgnoreCase);
            }
        }
        if (toSet != null) {
            for (Map.Entry<String, Set<String>> attribute : toSet.entrySet()) {
                entry.attributes.keySet().removeIf(attribute.getKey()::equalsIgnoreCase);
                entry.attributes.put(attribute.getKey(), attribute.getValue() == null
                        ? new LinkedHashSet<>() : new LinkedHashSet<>(attribute.getValue()));
            }
        }
    }

    static Map<String, Set<String>> copy(Map<String, Set<String>> attributes) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        attributes.forEach((name, values) -> copy.put(name, new LinkedHashSet<>(values)));
        return copy;
    }
}
