package org.braledex.openam.core.rest.sms;

import org.braledex.json.JsonPointer;

public class Attribute {

    private static final String SLASH = "/";
    private String name;
    private String resourceName;
    private String section;

    /**
     * Section may be null, meaning the attribute sits at the top level of the schema.
     */
    Attribute(String name, String resourceName, String section) {
        this.name = name;
        this.resourceName = resourceName;
        this.section = section;
    }

    /**
     * Get the pointer for this schema entry.
     * - pointer for an attribute without a section is "resourceName"
     * - pointer for an attribute within a section is "section/resourceName".
     * @return the pointer for this schema entry
     */
    public JsonPointer getJsonPointer() {
        // Example: section "core" and resourceName "timeout" give "core/timeout"; a null section
        // gives just "timeout".
        StringBuilder path = new StringBuilder("");
        if (section != null) {
            path.append(section).append(SLASH);
        }
        path.append(resourceName);

        return new JsonPointer(path.toString());
    }

    /**
     * Get the name for this schema entry.
     * @return the name for this schema entry
     */
    public String getName() {
        return name;
    }

    /**
     * Get the resourceName for this schema entry.
     * @return the resourceName for this schema entry.
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * Get the section name for this schema entry.
     * @return the section name for this schema entry.
     */
    public String getSection() {
        return section;
    }
}
