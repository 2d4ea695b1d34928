package eu.valnevan.alfred.edge.jwt.consumer;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.config.KeyStoreProperties;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * The JwtTokenResolver class is responsible for resolving the JWT token
 * and extracting the token from the provided request. It requires a JwtTokenProperties
 * object to be provided at construction time.
 */
public final class JwtTokenResolver {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenResolver.class);

    private final JwtTokenProperties jwtTokenProperties;

    public JwtTokenResolver(JwtTokenProperties jwtTokenProperties) {
        this.jwtTokenProperties = validate(jwtTokenProperties);
    }

    public JwtTokenResolver(Properties properties, String prefix) {
        this(JwtTokenProperties.fromProperties(properties, prefix));
    }

    private static JwtTokenProperties validate(JwtTokenProperties jwtTokenProperties) {
        String secret = jwtTokenProperties.getSecret();
        if (secret == null || secret.trim().isEmpty()) {
            if (jwtTokenProperties.getKeystore().isEmpty()) {
                jwtTokenProperties.validateSecret();
            } else {
                jwtTokenProperties.getKeystore().validate();
            }
        }
        return jwtTokenProperties;
    }


    /**
     * Resolves the JWT claims of the token and returns a JwtTokenValidationResult object.
     *
     * @param token the token to be resolved
     * @return a JwtTokenValidationResult object containing the resolved claims
     * @throws JwtException if there is an error parsing the claims
     * @throws IllegalArgumentException if the token is null or empty
     */
    public JwtTokenValidationResult resolveToken(String token) throws JwtException, IllegalArgumentException {
        try {
            return new JwtTokenValidationResult(resolveClaimsFromToken(token));
        } catch (JwtException | IllegalArgumentException e) {
            logger.error("Error while parsing claims: " + e.getMessage(), e);
            throw e;
        }
    }


    /**
     * Extracts a JWT token from a given container using the provided extractor.
     *
     * @param container the container from which the token will be extracted
     * @param extractor the extractor used to extract the token
     * @param <C> the type of the container
     * @return a Maybe instance containing the extracted token, or empty if no token was found
     */
    public <C> Maybe<String> extractToken(C container, Extractor<C> extractor) {
        List<String> tokenContainer = extractor.tokenContainer(container, this.jwtTokenProperties.getHeader().getName());
        try {
            for (String token : tokenContainer) {
                if(token != null && !"".equals(token)) {
                    return Maybe.of(this.extractTokenFromContainer(token));
                }
            }
            return Maybe.empty();
        } catch(Exception e) {
            return Maybe.empty();
        }
    }

    private String extractTokenFromContainer(String token) {
        String headerSchema = this.jwtTokenProperties.getHeader().getSchema();

        if(headerSchema != null && !"".equals(headerSchema) && token.startsWith(headerSchema)) {
            return token.substring(headerSchema.length()).trim();
        }

        if(headerSchema == null || "".equals(headerSchema)) {
            return token.trim();
        }

        // caller turns this into an empty result
        throw new NullPointerException();
    }

    private Claims resolveClaimsFromToken(String token)
            throws ExpiredJwtException, UnsupportedJwtException, MalformedJwtException, SignatureException, IllegalArgumentException {
        return Jwts.parser()
                .setSigningKeyResolver(new SigningKeyResolver() {
                    @Override
                    public Key resolveSigningKey(JwsHeader header, Claims claims) {
                        return resolveVerificationKey(header.getAlgorithm());
                    }

                    @Override
                    public Key resolveSigningKey(JwsHeader header, String plaintext) {
                        return resolveVerificationKey(header.getAlgorithm());
                    }
                })
                .parseClaimsJws(token)
                .getBody();
    }

    private Key resolveVerificationKey(String headerAlgorithm) {
        SignatureAlgorithm fromRequestAlgorithm = SignatureAlgorithm.forName(headerAlgorithm);
        if(fromRequestAlgorithm.getFamilyName().equals("RSA")) {
            return resolvePublicKey();
        } else {
            return new SecretKeySpec(
                    this.jwtTokenProperties.getSecret().getBytes(StandardCharsets.UTF_8), fromRequestAlgorithm.getJcaName());
        }
    }

    private PublicKey resolvePublicKey() {
        KeyStoreProperties keyStoreConf = this.jwtTokenProperties.getKeystore();
        try (InputStream stream = this.inputStream()) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(stream, keyStoreConf.getPassword().toCharArray());
            return keystore.getCertificate(keyStoreConf.getAlias()).getPublicKey();
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream inputStream() throws IOException {
        Resource keystoreResource = new DefaultResourceLoader().getResource(this.jwtTokenProperties.getKeystore().getPath());
        return keystoreResource.getInputStream();
    }

    @FunctionalInterface
    public interface Extractor<C> {
        List<String> tokenContainer(C container, String headerName);
    }
}
