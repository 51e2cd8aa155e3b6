/* Stand-in for the API descriptor library's enum: where a parameter comes from. */
package org.braledex.api.enums;

public enum ParameterSource {
    PATH
}
