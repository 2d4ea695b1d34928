/*
 * Tests for JwtTokenResolver and ServletJwtTokenResolver. Setup fails unless a secret or a
 * complete keystore is given. HS256 tokens signed with the secret and RS256 tokens signed by the
 * keystore's private key yield the subject and claims, while a wrong signature, an expired token
 * or a malformed token makes resolveToken(String) throw. Header extraction runs through a lambda
 * extractor over a plain map. The servlet resolver instead returns an empty Maybe, both when the
 * header is missing and when the signature is wrong.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

import static org.junit.jupiter.api.Assertions.*;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.config.KeyStoreProperties;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class JwtTokenResolverTest {

    private static final String SECRET = "the-shared-secret";
    private static final String[] KEYSTORE = {
            "keystore.path", "classpath:keystore.p12", "keystore.password", "changeit", "keystore.alias", "jwt"};

    /**
     * Takes alternating keys and values and puts "jwt." before each key, matching the "jwt" prefix
     * passed to the resolvers, so ("secret", SECRET) becomes jwt.secret; an odd count fails at
     * pairs[i + 1].
     */
    private static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty("jwt." + pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    /**
     * Signs subject alice with a role claim under HS256, keyed by the UTF-8 bytes of the secret; a
     * past expiry date gives an expired token.
     */
    private static String hs256(String secret, Date expiry) {
        return Jwts.builder().setSubject("alice").claim("role", "admin").setExpiration(expiry)
                .signWith(SignatureAlgorithm.HS256, secret.getBytes(StandardCharsets.UTF_8)).compact();
    }

    /**
     * Only a secret is set, so the header name and schema fall back to the Authorization and
     * Bearer defaults.
     */
    private final JwtTokenResolver resolver = new JwtTokenResolver(properties("secret", SECRET), "jwt");

    @Test
    void setupNeedsASecretOrACompleteKeystore() {
        assertThrows(IllegalArgumentException.class, () -> new JwtTokenResolver(new Properties(), "jwt"));
        // A path and a password without an alias make the keystore incomplete, and there is no
        // secret to fall back on.
        assertThrows(IllegalArgumentException.class, () -> new JwtTokenResolver(
                properties("keystore.path", "classpath:keystore.p12", "keystore.password", "changeit"), "jwt"));
        // An all-null keystore next to a secret is accepted when the properties object is passed
        // straight to the constructor.
        JwtTokenProperties given = new JwtTokenProperties(SECRET,
                new JwtTokenProperties.HeaderProperties("Authorization", "Bearer"), new KeyStoreProperties(null, null, null));
        assertEquals("alice", new JwtTokenResolver(given).resolveToken(hs256(SECRET, null)).getUsername());
    }

    @Test
    void hmacTokenIsCheckedWithTheSecret() {
        JwtTokenValidationResult result = resolver.resolveToken(hs256(SECRET, null));
        assertEquals("alice", result.getUsername());
        assertEquals("admin", result.getClaims().get("role"));
        assertThrows(SignatureException.class, () -> resolver.resolveToken(hs256("another-secret", null)));
        // The expiry lies 60 000 ms, one minute, in the past.
        assertThrows(ExpiredJwtException.class,
                () -> resolver.resolveToken(hs256(SECRET, new Date(System.currentTimeMillis() - 60_000))));
        // "abc" has none of the dots that separate the parts of a compact JWT.
        assertThrows(MalformedJwtException.class, () -> resolver.resolveToken("abc"));
    }

    @Test
    void rsaTokenIsCheckedWithTheKeystoreCertificate() throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Loads the same file, password and alias that KEYSTORE names, so the resolver checks
        // against the certificate that matches this private key.
        keystore.load(getClass().getResourceAsStream("/keystore.p12"), "changeit".toCharArray());
        String token = Jwts.builder().setSubject("bob")
                .signWith(SignatureAlgorithm.RS256, (PrivateKey) keystore.getKey("jwt", "changeit".toCharArray())).compact();
        assertEquals("bob", new JwtTokenResolver(properties(KEYSTORE), "jwt").resolveToken(token).getUsername());
    }

    @Test
    void tokenIsExtractedByHeaderNameAndSchema() {
        // The map lookup yields a list holding null when the header is absent, and extraction must
        // still turn that into an empty Maybe.
        JwtTokenResolver.Extractor<Map<String, String>> extractor = (headers, name) -> Collections.singletonList(headers.get(name));
        assertEquals("abc", resolver.extractToken(Collections.singletonMap("Authorization", "Bearer abc"), extractor).get());
        // The value is found, but its schema Basic does not match the configured Bearer.
        assertFalse(resolver.extractToken(Collections.singletonMap("Authorization", "Basic abc"), extractor).isPresent());
        assertFalse(resolver.extractToken(Collections.<String, String>emptyMap(), extractor).isPresent());
        JwtTokenResolver noSchema = new JwtTokenResolver(properties("secret", SECRET, "header.name", "X-Token", "header.schema", ""), "jwt");
        // With an empty schema the value " abc" becomes "abc", which shows the leading space is
        // dropped.
        assertEquals("abc", noSchema.extractToken(Collections.singletonMap("X-Token", " abc"), extractor).get());
    }

    @Test
    void servletRequestIsResolved() {
        ServletJwtTokenResolver servletResolver = new ServletJwtTokenResolver(properties("secret", SECRET), "jwt");
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertFalse(servletResolver.resolveToken(request).isPresent());
        request.addHeader("Authorization", "Bearer " + hs256(SECRET, null));
        Maybe<JwtTokenValidationResult> result = servletResolver.resolveToken(request);
        assertEquals("alice", result.get().getUsername());
        MockHttpServletRequest bad = new MockHttpServletRequest();
        bad.addHeader("Authorization", "Bearer " + hs256("another-secret", null));
        // The wrong secret gives an empty Maybe here, where resolveToken(String) throws
        // SignatureException.
        assertFalse(servletResolver.resolveToken(bad).isPresent());
    }
}
