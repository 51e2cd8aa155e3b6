/* Stand-in for the server's session types: the kind of principal a session belongs to. */
package com.iplanet.dpro.session.service;

public enum SessionType {
    USER
}
