/*
 * Signs one request to the site with the shared HMAC secret, in the scheme the site checks for
 * every signed Auren call: the lowercase hex HMAC-SHA256 of five lines joined by "\n" — the HTTP
 * method, the request target (path plus "?query" when there is one), the time in whole seconds,
 * a fresh random nonce, and the lowercase hex SHA-256 of the UTF-8 body ("" when there is none).
 * The three values travel as X-Auren-Ts, X-Auren-Nonce and X-Auren-Sig.
 */
package xyz.fennerix.auren.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Signer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The three header values of one signed request. */
    public record Signed(String ts, String nonce, String sig) {
    }

    private Signer() {
    }

    public static Signed sign(String secret, String method, String target, String json) {
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        byte[] n = new byte[24];
        RANDOM.nextBytes(n);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(n);
        try {
            String body = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((json == null ? "" : json).getBytes(StandardCharsets.UTF_8)));
            String payload = method + "\n" + target + "\n" + ts + "\n" + nonce + "\n" + body;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return new Signed(ts, nonce, HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
