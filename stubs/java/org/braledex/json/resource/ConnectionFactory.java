/* Stand-in for the resource library's connection factory. */
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;

public interface ConnectionFactory extends AutoCloseable {
    Connection getConnection() throws ResourceException;

    Promise<Connection, ResourceException> getConnectionAsync();

    @Override
    void close();
}
