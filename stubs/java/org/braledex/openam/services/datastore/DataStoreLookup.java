/*
 * Stand-in for the server's data store lookup, which maps a configuration to the data store that holds it. The
 * stand-in SMS store keeps every configuration in one place, so the providers only carry this object.
 */
package org.braledex.openam.services.datastore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DataStoreLookup {

    @Inject
    public DataStoreLookup() {
    }
}
