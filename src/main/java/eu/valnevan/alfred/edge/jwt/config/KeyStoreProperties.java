package eu.valnevan.alfred.edge.jwt.config;

/**
 * Where the keystore holding the certificate of the RSA verification key lies.
 */
public final class KeyStoreProperties {

    private final String path;
    private final String password;
    private final String alias;

    /**
     * @param path a Spring resource path, such as {@code classpath:keystore.p12} or {@code file:/etc/keystore.p12}
     */
    public KeyStoreProperties(String path, String password, String alias) {
        this.path = path;
        this.password = password;
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public String getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isEmpty() {
        return blank(path) && blank(password) && blank(alias);
    }

    public void validate() {
        if (blank(path) || blank(password) || blank(alias)) {
            throw new IllegalArgumentException("Keystore needs a path, a password and an alias");
        }
    }

    static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
