/* Stand-in for the API descriptor library's enum: the kind of a query. */
package org.braledex.api.enums;

public enum QueryType {
    FILTER
}
