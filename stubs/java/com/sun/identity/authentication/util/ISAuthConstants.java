/* Stand-in for the server's authentication constants: the fixed ids of a tree's success and failure nodes. */
package com.sun.identity.authentication.util;

import java.util.UUID;

public final class ISAuthConstants {

    public static final UUID TREE_NODE_SUCCESS_ID = UUID.fromString("8ec08bf7-a0a7-467d-aea8-3ae165be20ce");
    public static final UUID TREE_NODE_FAILURE_ID = UUID.fromString("8f55e6f9-4c03-4050-8848-56c3ec19574d");

    private ISAuthConstants() {
    }
}
