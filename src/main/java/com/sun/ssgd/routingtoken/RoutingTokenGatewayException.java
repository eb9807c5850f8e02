package com.sun.ssgd.routingtoken;

/**
 * Thrown when the gateway refuses to admit a routing token; the message says
 * which rule refused it.
 */
public class RoutingTokenGatewayException extends Exception {

    public RoutingTokenGatewayException(String message) {
        super(message);
    }
}
