/*
 * Parses railway control commands from JSON and checks their HMAC-SHA256 signatures. parse turns a
 * JSON object into a Command, throwing IllegalArgumentException on the first rule that fails.
 * authentic recomputes the MAC over the nonce and payload and compares it with the hex signature
 * using MessageDigest.isEqual.
 */
package xyz.fennerix.trains;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Validation and signatures for railway control commands. */
final class ControlProtocol {
    static final String PATH = "/api/mc/railway";

    record Command(UUID id, UUID train, String expected, String action, boolean dryRun, long expires, String schedule) {}

    static Command parse(JsonObject o, long now) {
        // Only these seven keys may appear. A missing key other than schedule is not caught here;
        // it fails below when get returns null.
        if (!Set.of("id","train","expected","action","dryRun","expires","schedule").containsAll(o.keySet())) throw new IllegalArgumentException("Unknown fields");
        UUID id = UUID.fromString(o.get("id").getAsString()); UUID train = UUID.fromString(o.get("train").getAsString());
        String expected = o.get("expected").getAsString(); String action = o.get("action").getAsString();
        // expected must be exactly 64 lowercase hex characters, the same form that sha produces.
        if(!expected.matches("[a-f0-9]{64}") || !Set.of("pause","resume","schedule","dispatch","route","service").contains(action)) throw new IllegalArgumentException("Invalid command");
        if(!o.getAsJsonPrimitive("dryRun").isBoolean()) throw new IllegalArgumentException("dryRun required");
        // expires is in the same millisecond units as now and must lie in (now, now+120000]. For
        // example, with now=1000 only 1001 through 121000 pass.
        long expires=o.get("expires").getAsLong(); if(expires<=now || expires>now+120_000) throw new IllegalArgumentException("Expired command");
        String s = o.has("schedule") && !o.get("schedule").isJsonNull() ? o.get("schedule").getAsString() : "";
        // schedule, dispatch, route and service need a non-blank schedule. pause and resume must
        // have none, either missing, JSON null or empty.
        if(s.length()>32_768 || (Set.of("schedule","dispatch","route","service").contains(action) ? s.isBlank() : !s.isEmpty())) throw new IllegalArgumentException("Invalid schedule");
        int depth=0; char quote=0; boolean escaped=false;
        // Counts brackets outside quoted text, where a backslash skips the next character. Depth
        // above 64, or a closer with no opener, throws at once. For example, {"a]":[1]} passes
        // because the ] inside quotes is ignored.
        for(char c:s.toCharArray()) if(quote!=0){if(escaped)escaped=false;else if(c=='\\')escaped=true;else if(c==quote)quote=0;} else if(c=='"'||c=='\''){quote=c;} else if(c=='{'||c=='['){if(++depth>64)throw new IllegalArgumentException("Schedule nesting too deep");} else if(c=='}'||c==']'){if(--depth<0)throw new IllegalArgumentException("Unbalanced schedule");}
        if(depth!=0||quote!=0)throw new IllegalArgumentException("Unbalanced schedule");
        return new Command(id,train,expected,action,o.get("dryRun").getAsBoolean(),expires,s);
    }

    static String sha(String data) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))); } catch (Exception e){throw new IllegalStateException(e);} }
    static String mac(String key,String data){try{Mac m=Mac.getInstance("HmacSHA256");m.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8),"HmacSHA256"));return HexFormat.of().formatHex(m.doFinal(data.getBytes(StandardCharsets.UTF_8)));}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * The signature must already be 64 lowercase hex characters. The MAC input is the nonce, a
     * newline, then the payload.
     */
    static boolean authentic(String key,String nonce,String payload,String sig){return sig!=null&&sig.matches("[a-f0-9]{64}")&&MessageDigest.isEqual(mac(key,nonce+"\n"+payload).getBytes(StandardCharsets.US_ASCII),sig.getBytes(StandardCharsets.US_ASCII));}
}
