/* Stand-in for the resource library's receiver of query results. */
package org.braledex.json.resource;

@FunctionalInterface
public interface QueryResourceHandler {
    boolean handleResource(ResourceResponse resource);
}
