package com.sun.ssgd.routingtoken;

/**
 * Thrown when a routing token cannot be encoded, or cannot be decoded
 * and verified.
 */
public class RoutingTokenException extends Exception {

    public RoutingTokenException(String message) {
        super(message);
    }
}
