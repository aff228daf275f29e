/*
 * Computes HMAC-SHA256 signature headers for outgoing HTTP requests. secret() caches the
 * configured value under the class lock and rereads the file only after a minute has passed.
 * sign() uses that value to attach timestamp, nonce and signature headers to a request builder.
 */
package xyz.fennerix.storms;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraftforge.fml.loading.FMLPaths;

/** Signs web requests (HMAC over method·path·timestamp·nonce·bodyHash, shared secret from
 * auren-gate.toml). No secret = unsigned. */
public final class SiteAuth {
    private SiteAuth() {}

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Matches the first line that starts with secret = "..."; the value ends at the next quote,
     * and escape sequences are not processed.
     */
    private static final Pattern SECRET = Pattern.compile("^\\s*secret\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
    private static String secret = "";
    /**
     * Starts at 0, so the first call to secret() reads the file.
     */
    private static long readAt;

    /** The shared secret from auren-gate.toml, reloaded at most once a minute (empty when absent). */
    static synchronized String secret() {
        long now = System.currentTimeMillis();
        if (now - readAt > 60_000) {
            // Set before reading, so a missing or unreadable file is not retried until another
            // minute has passed.
            readAt = now;
            try {
                Path f = FMLPaths.CONFIGDIR.get().resolve("auren-gate.toml");
                Matcher m = Files.exists(f) ? SECRET.matcher(Files.readString(f, StandardCharsets.UTF_8)) : null;
                secret = m != null && m.find() ? m.group(1) : "";
            } catch (Exception e) { secret = ""; }
        }
        return secret;
    }

    /** Add the three X-Auren-* signature headers to a request builder (no-op without a secret). */
    public static HttpRequest.Builder sign(HttpRequest.Builder b, String method, URI uri, String body) {
        String s = secret();
        if (s.isEmpty()) return b;
        // The raw, still-encoded path and query are signed, so any difference in encoding changes
        // the signature.
        String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        // The timestamp is in whole seconds.
        String ts = Long.toString(System.currentTimeMillis() / 1000), nonce;
        byte[] n = new byte[24];
        RANDOM.nextBytes(n);
        // 24 random bytes encode to a 32-character URL-safe nonce with no padding.
        nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(n);
        try {
            // Five fields are joined with newlines; the last is the lowercase hex SHA-256 of the
            // UTF-8 body. body must therefore be non-null, so pass an empty string when there is
            // no body.
            String payload = method + "\n" + path + "\n" + ts + "\n" + nonce + "\n"
                    + HexFormat.of().formatHex(
                            MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
            // If the algorithm is unavailable, the catch returns the builder unsigned rather than
            // failing the request.
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(s.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = HexFormat.of().formatHex(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
            return b.header("X-Auren-Ts", ts).header("X-Auren-Nonce", nonce).header("X-Auren-Sig", sig);
        } catch (GeneralSecurityException e) { return b; }
    }
}
