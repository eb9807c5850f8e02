package proxy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when each routing token, known by its digest, was used for a
 * relayed connection.
 */
public class TokenMapping {

    private static final TokenMapping instance = new TokenMapping();

    private final Map<String, Date> mappings = new ConcurrentHashMap<String, Date>();

    private TokenMapping() {
    }

    public static TokenMapping getInstance() {
        return instance;
    }

    /**
     * Returns the hex SHA-256 digest of the token bytes.
     */
    public String getTokenDigest(byte[] token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns when the token was used for a connection, or null.
     */
    public Date getMapping(String digest) {
        return mappings.get(digest);
    }

    public void setMapping(String digest, Date used) {
        mappings.put(digest, used);
    }
}
