package eu.valnevan.alfred.edge.jwt.config;

import java.util.Properties;

/**
 * The settings of a JWT token resolver: the HMAC secret, the header that carries
 * the token and the keystore of the RSA verification key.
 */
public final class JwtTokenProperties {

    private final String secret;
    private final HeaderProperties header;
    private final KeyStoreProperties keystore;

    public JwtTokenProperties(String secret, HeaderProperties header, KeyStoreProperties keystore) {
        this.secret = secret;
        this.header = header;
        this.keystore = keystore;
    }

    /**
     * Reads the keys {@code secret}, {@code header.name}, {@code header.schema}, {@code keystore.path},
     * {@code keystore.password} and {@code keystore.alias}, each behind the prefix and a dot.
     */
    public static JwtTokenProperties fromProperties(Properties properties, String prefix) {
        String p = prefix + ".";
        return new JwtTokenProperties(
                properties.getProperty(p + "secret"),
                new HeaderProperties(properties.getProperty(p + "header.name", "Authorization"),
                        properties.getProperty(p + "header.schema", "Bearer")),
                new KeyStoreProperties(properties.getProperty(p + "keystore.path"),
                        properties.getProperty(p + "keystore.password"),
                        properties.getProperty(p + "keystore.alias")));
    }

    public String getSecret() {
        return secret;
    }

    public HeaderProperties getHeader() {
        return header;
    }

    public KeyStoreProperties getKeystore() {
        return keystore;
    }

    public void validateSecret() {
        if (KeyStoreProperties.blank(secret)) {
            throw new IllegalArgumentException("A secret or a keystore must be set");
        }
    }

    /**
     * The header that carries the token, and the schema before it.
     */
    public static final class HeaderProperties {

        private final String name;
        private final String schema;

        public HeaderProperties(String name, String schema) {
            this.name = name;
            this.schema = schema;
        }

        public String getName() {
            return name;
        }

        public String getSchema() {
            return schema;
        }
    }
}
