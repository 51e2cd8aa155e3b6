/* Stand-in for the server's identity reference used by session configuration: an identity by its universal id. */
package org.braledex.am.config;

@FunctionalInterface
public interface Identity {

    String asUniversalId();
}
