package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/**
 * The admission rules for decoded routing tokens: a token must have been
 * signed within the issue tolerance of now, either way, and one of its
 * senders' subjects must have been permitted the token's route. With no
 * permitted routes, nothing is admitted.
 */
public class RoutingTokenGateway {

    /** Issue tolerance in seconds. */
    private volatile int issueTolerance;

    private final Map<X500Principal, Set<String>> permittedRoutes =
            new ConcurrentHashMap<X500Principal, Set<String>>();

    public RoutingTokenGateway(int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    public void setIssueTolerance(int issueTolerance) {
        this.issueTolerance = issueTolerance;
    }

    /**
     * Permits the sender whose certificate has the subject to route to route.
     */
    public void addPermittedRouteForSenderCertId(String subject, String route) {
        permittedRoutes.computeIfAbsent(new X500Principal(subject),
                k -> ConcurrentHashMap.newKeySet()).add(route);
    }

    /**
     * Admits the token sent by senders, or throws saying which rule refused.
     */
    public void checkAdmission(RoutingToken token, X509Certificate[] senders)
            throws RoutingTokenGatewayException {
        Date signingTime = token.getSigningTime();
        if (signingTime == null
                || Math.abs(System.currentTimeMillis() - signingTime.getTime())
                        > issueTolerance * 1000L) {
            throw new RoutingTokenGatewayException("Token signing time " + signingTime
                    + " is not within " + issueTolerance + " seconds of now");
        }
        for (X509Certificate sender : senders) {
            Set<String> routes = permittedRoutes.get(sender.getSubjectX500Principal());
            if (routes != null && routes.contains(token.getRoute())) {
                return;
            }
        }
        throw new RoutingTokenGatewayException("No sender of the token is permitted the route "
                + token.getRoute());
    }
}
