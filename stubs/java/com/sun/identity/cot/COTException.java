/* Stand-in for the federation library's circle of trust failure. */
package com.sun.identity.cot;

public class COTException extends Exception {

    public COTException(String message) {
        super(message);
    }

    public COTException(String message, Throwable cause) {
        super(message, cause);
    }
}
