/* Stand-in for the API descriptor library's enum: how a created resource gets its id. */
package org.braledex.api.enums;

public enum CreateMode {
    ID_FROM_CLIENT
}
