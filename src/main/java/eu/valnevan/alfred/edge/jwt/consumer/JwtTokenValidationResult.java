package eu.valnevan.alfred.edge.jwt.consumer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.impl.DefaultClaims;

import java.util.Objects;

/**
 * Represents the result of a JWT token validation.
 */
public final class JwtTokenValidationResult {

    private final Claims claims;

    public JwtTokenValidationResult(Claims claims) {
        this.claims = Objects.requireNonNull(claims, "Claims must not be null");
    }

    public Claims getClaims() {
        return new DefaultClaims(claims);
    }

    /**
     * Returns the username associated with the JWT token.
     *
     * @return The username as a string.
     */
    public String getUsername() {
        return this.claims.getSubject();
    }

}
