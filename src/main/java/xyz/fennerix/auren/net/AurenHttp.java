/*
 * Sends every backend request through one shared asynchronous HTTP client and turns each outcome
 * into an ApiResult. Each public endpoint method only fixes the HTTP method, path, query and body,
 * then hands them to send. send checks for a credential, builds the request with bearer and
 * signature headers, and dispatches it. The completion step runs on the shared daemon executor:
 * transport errors become Failed, and responses go to interpret, which maps 2xx to Ok (or Failed
 * if unparseable) and every other status to Refused. The only mutable state shared across calls is
 * the timestamp that rate-limits the missing-credential warning.
 */
package xyz.fennerix.auren.net;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

import xyz.fennerix.auren.AurenConfig;
import xyz.fennerix.auren.AurenMod;
import xyz.fennerix.auren.gate.GateConfig;
import xyz.fennerix.auren.gate.GateModels;

/**
 * The one Java-11 {@link HttpClient} shared by every outbound call the mod
 * makes, and the single vocabulary for what came back.
 *
 * <p>Two short timeouts plus a hard overall limit, HTTP/1.1, and <b>no
 * redirects ever</b>, so the Authorization bearer is never carried elsewhere.
 *
 * <p>Every outcome is an {@link ApiResult}: a success, a refusal from the
 * backend, or a failure to reach it. The token is never logged.
 *
 * <p>The base URL is read fresh from {@link AurenConfig#apiBaseUrl()} on every
 * call, so a config reload applies without a restart. Only the
 * {@code /api/mc/*} surface is ever called.
 */
public final class AurenHttp {
    /**
     * All members are static, so the class is never instantiated.
     */
    private AurenHttp() {}

    /**
     * Limits only establishing the TCP connection. It is set on CLIENT, and a lapse surfaces as
     * HttpConnectTimeoutException, a subtype of HttpTimeoutException, so describe reports it as
     * timed out.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /**
     * Set on every request in send; if no response arrives within it, the client fails the call
     * with HttpTimeoutException.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Applied with orTimeout to the whole future, including reading the body. At 20 s it exceeds
     * the 5 s connect plus 10 s request limits, so it only fires when those two fail to end a
     * call, and it then raises TimeoutException.
     */
    private static final long HARD_TIMEOUT_SECONDS = 20;

    /**
     * The naming policy maps a Java field such as characterId to character_id both when writing
     * bodies and when parsing responses. Map keys are not renamed, which is why the Map bodies
     * below spell their keys in snake_case themselves.
     */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            // Null fields such as a cleared presence character_id are sent
            // explicitly rather than dropped.
            .serializeNulls()
            .create();

    /** Daemon threads: a forgotten request never keeps the JVM alive. */
    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(new ThreadFactory() {
                // Numbers the threads Auren-HTTP-1, Auren-HTTP-2 and so on; it is atomic because
                // the pool may create threads concurrently.
                private final AtomicInteger n = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Auren-HTTP-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * The client also runs its own asynchronous work on EXECUTOR, a cached pool that grows with
     * concurrent calls and reclaims idle threads. Because redirects are never followed, a 3xx
     * reaches interpret as an ordinary non-2xx status and becomes Refused.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .executor(EXECUTOR)
            .build();

    /** Identifies the mod build on every request. */
    private static final String USER_AGENT = "auren-link/" + AurenMod.version() + " (Minecraft 1.20.1; Forge)";

    /** Whether the backend answers at the configured base URL. */
    public static CompletableFuture<ApiResult<Void>> health() {
        // Void.class makes any 2xx an Ok with a null value; the body is never parsed.
        return send("GET", "/api/mc/health", null, null, Void.class);
    }

    /** Redeem a link code for this MC account. */
    public static CompletableFuture<ApiResult<ApiModels.ClaimResponse>> claim(
            String code, UUID mcUuid, String mcUsername) {
        // mcUuid must be non-null: toString runs on the caller's thread, so a null throws here
        // instead of resolving as a failed result. The same holds for every UUID argument below.
        return send("POST", "/api/mc/link/claim", null,
                new ApiModels.ClaimRequest(code, mcUuid.toString(), mcUsername),
                ApiModels.ClaimResponse.class);
    }

    /** The linked MC account's character roster. */
    public static CompletableFuture<ApiResult<ApiModels.RosterResponse>> roster(UUID mcUuid) {
        // The query is assembled by hand. A UUID string holds only hex digits and hyphens, so
        // encoding leaves it unchanged, but every query value is encoded the same way regardless.
        return send("GET", "/api/mc/characters",
                "mc_uuid=" + URLEncoder.encode(mcUuid.toString(), StandardCharsets.UTF_8), null,
                ApiModels.RosterResponse.class);
    }

    /** Report which character the player is on, or none. */
    public static CompletableFuture<ApiResult<Void>> presence(
            UUID mcUuid, @Nullable String characterId) {
        // A null characterId is still written as "character_id": null because GSON serializes
        // nulls.
        return send("POST", "/api/mc/presence", null,
                new ApiModels.PresenceRequest(mcUuid.toString(), characterId),
                Void.class);
    }

    /** The Census choices open to this MC account. */
    public static CompletableFuture<ApiResult<ApiModels.CensusOptions>> censusOptions(UUID mcUuid) {
        return send("GET", "/api/mc/census",
                "mc_uuid=" + URLEncoder.encode(mcUuid.toString(), StandardCharsets.UTF_8), null,
                ApiModels.CensusOptions.class);
    }

    /** Look a house up by name. */
    public static CompletableFuture<ApiResult<ApiModels.CensusHouse>> censusHouse(String name) {
        // URLEncoder uses form encoding: "Red Oak" becomes name=Red+Oak, and a character such as &
        // becomes %26, so a name can never start a second parameter.
        return send("GET", "/api/mc/census/house",
                "name=" + URLEncoder.encode(name, StandardCharsets.UTF_8), null,
                ApiModels.CensusHouse.class);
    }

    /** Enter the Census (see {@link ApiModels.CensusRequest}). */
    public static CompletableFuture<ApiResult<ApiModels.CensusEntry>> censusEnter(
            ApiModels.CensusRequest request) {
        return send("POST", "/api/mc/census", null, request,
                ApiModels.CensusEntry.class);
    }

    /** Sync a character's face and hair. */
    public static CompletableFuture<ApiResult<Void>> look(
            UUID mcUuid, String characterId, int face, int hair) {
        return send("POST", "/api/mc/look", null,
                new ApiModels.LookRequest(mcUuid.toString(), characterId, face, hair),
                Void.class);
    }

    /** The character's pending Market arrivals. */
    public static CompletableFuture<ApiResult<ApiModels.MarketPending>> marketPending(
            UUID mcUuid, String characterId) {
        // Each value is encoded on its own before the two are joined with a literal &, so a
        // character id containing & stays within its own parameter.
        return send("GET", "/api/mc/market",
                "mc_uuid=" + URLEncoder.encode(mcUuid.toString(), StandardCharsets.UTF_8)
                        + "&character_id=" + URLEncoder.encode(characterId, StandardCharsets.UTF_8),
                null, ApiModels.MarketPending.class);
    }

    /** Acknowledge the arrivals that have reached the character's inventory. */
    public static CompletableFuture<ApiResult<Void>> marketCollected(
            UUID mcUuid, String characterId, List<String> ids) {
        return send("POST", "/api/mc/market/collected", null,
                new ApiModels.MarketCollected(mcUuid.toString(), characterId, ids),
                Void.class);
    }

    /** Claim a Market delivery by its token. */
    public static CompletableFuture<ApiResult<ApiModels.MarketPending>> marketClaim(
            UUID mcUuid, String characterId, UUID dropToken) {
        // The drop token travels in the body as its string form, not as a query value.
        return send("POST", "/api/mc/market/claim", null,
                new ApiModels.MarketClaim(mcUuid.toString(), characterId, dropToken.toString()),
                ApiModels.MarketPending.class);
    }

    /** Reconcile the receipts the player still holds. */
    public static CompletableFuture<ApiResult<ApiModels.MarketReconciled>> marketReconcile(
            UUID mcUuid, List<ApiModels.MarketReceipt> held) {
        return send("POST", "/api/mc/market/reconcile", null,
                new ApiModels.MarketReconcile(mcUuid.toString(), held),
                ApiModels.MarketReconciled.class);
    }

    /** Sell a count of an item on the Market. */
    public static CompletableFuture<ApiResult<ApiModels.MarketSale>> marketSell(
            UUID mcUuid, String characterId, String item, int count) {
        return send("POST", "/api/mc/market/sell", null,
                new ApiModels.MarketSell(mcUuid.toString(), characterId, item, count),
                ApiModels.MarketSale.class);
    }

    /** The character's kin-and-allies snapshot. */
    public static CompletableFuture<ApiResult<ApiModels.KinState>> kinState(
            UUID mcUuid, String characterId) {
        return send("GET", "/api/mc/kin",
                "mc_uuid=" + URLEncoder.encode(mcUuid.toString(), StandardCharsets.UTF_8)
                        + "&character_id=" + URLEncoder.encode(characterId, StandardCharsets.UTF_8),
                null, ApiModels.KinState.class);
    }

    /**
     * One kin act with whatever parameters it carries. The account, character
     * and act are added to the body so callers need not repeat them.
     */
    public static CompletableFuture<ApiResult<ApiModels.KinDone>> kinAct(
            UUID mcUuid, String characterId, String act, Map<String, Object> more) {
        // The caller's map is copied, never modified. The three puts come last, so they override
        // any same-named keys in more. A key that already existed keeps its original position in
        // the LinkedHashMap, but takes the new value.
        Map<String, Object> body = new LinkedHashMap<>(more);
        body.put("mc_uuid", mcUuid.toString());
        body.put("character_id", characterId);
        body.put("act", act);
        return send("POST", "/api/mc/kin", null, body, ApiModels.KinDone.class);
    }

    /** Ask whether this join may enter. */
    public static CompletableFuture<ApiResult<GateModels.Answer>> gate(
            UUID mcUuid, String name, String ip) {
        // The ip string is forwarded exactly as the caller supplies it.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mc_uuid", mcUuid.toString());
        body.put("mc_name", name);
        body.put("ip", ip);
        return send("POST", "/api/mc/gate", null, body, GateModels.Answer.class);
    }

    /** One round trip covering every online player. */
    public static CompletableFuture<ApiResult<GateModels.Batch>> gateBatch(List<UUID> online) {
        Map<String, Object> body = new LinkedHashMap<>();
        // An empty online list still makes the call and sends {"mc_uuids":[]}.
        body.put("mc_uuids", online.stream().map(UUID::toString).toList());
        return send("POST", "/api/mc/gate/batch", null, body, GateModels.Batch.class);
    }

    /** Pass a character on to a named heir, with an epitaph. */
    public static CompletableFuture<ApiResult<ApiModels.SuccessionResponse>> succession(
            UUID mcUuid, String characterId, String heirName, String epitaph) {
        return send("POST", "/api/mc/succession", null,
                new ApiModels.SuccessionRequest(mcUuid.toString(), characterId, heirName, epitaph),
                ApiModels.SuccessionResponse.class);
    }

    /** Fetch the current Aedre report. */
    public static CompletableFuture<ApiResult<ApiModels.AedreReport>> aedreLines() {
        return send("GET", "/api/mc/aedre", null, null, ApiModels.AedreReport.class);
    }

    /** Post Aedre draws; the body is shaped by {@link ApiModels#aedreDraws}. */
    public static CompletableFuture<ApiResult<ApiModels.AedreReport>> aedreDraw(
            java.util.List<ApiModels.AedreDraw> draws) {
        // The shape of the posted body is decided entirely by ApiModels.aedreDraws; this method
        // adds nothing to it.
        return send("POST", "/api/mc/aedre", null, ApiModels.aedreDraws(draws),
                ApiModels.AedreReport.class);
    }

    /** A caller-assembled POST, limited to the {@code /api/mc/} routes. */
    public static CompletableFuture<ApiResult<JsonObject>> post(
            String path, Map<String, Object> body) {
        // This client only speaks the /api/mc/* surface, so a caller can never
        // turn it into a request against some other path on the origin.
        if (!path.startsWith("/api/mc/")) {
            // This check runs before send, so a wrong path fails even when no credential is
            // configured, and it never logs or touches the network.
            return CompletableFuture.completedFuture(
                    new ApiResult.Failed<>("not an /api/mc/ route"));
        }
        // Parsing into JsonObject hands the caller a raw JSON tree instead of a typed model.
        return send("POST", path, null, body, JsonObject.class);
    }

    /** Millisecond time of the last "not configured" warning; warns at most
     *  once every five minutes so an unconfigured server can't flood the log. */
    private static final AtomicLong lastUnconfiguredWarning = new AtomicLong();

    /**
     * Resolves every call to a result rather than an exception for missing credentials, a bad base
     * URL, transport errors, timeouts and unreadable bodies. Only null arguments in the callers,
     * or a failure inside Signer, can still throw.
     */
    private static <T> CompletableFuture<ApiResult<T>> send(
            String method, String path, @Nullable String query,
            @Nullable Object body, Class<T> type) {
        // Both credentials are read on every call, so a config reload takes effect at once. Either
        // one alone is enough to proceed; the call is skipped only when both are empty.
        String token = AurenConfig.apiToken();
        String secret = GateConfig.secret();
        // No credential, no call: warn (rate-limited) and resolve as failed.
        if (token.isEmpty() && secret.isEmpty()) {
            long now = System.currentTimeMillis();
            long last = lastUnconfiguredWarning.get();
            // The window is 5 * 60_000 = 300000 ms. The first skip always warns, because last
            // starts at 0. After a warning at time t, a skip at t+200000 is silent and one at
            // t+300001 warns again. compareAndSet lets only one of several threads that read the
            // same last value log.
            if (now - last > 5 * 60_000 && lastUnconfiguredWarning.compareAndSet(last, now)) {
                AurenMod.LOG.warn("Auren API {} {} skipped: apiToken is not set"
                        + " in config/auren-common.toml", method, path);
            }
            // The message names only apiToken, although an empty gate secret is also required to
            // reach this branch.
            return CompletableFuture.completedFuture(
                    new ApiResult.Failed<>("apiToken is not set"));
        }

        HttpRequest request;
        try {
            // target keeps the query string, and that same target is both appended to the base URL
            // and passed to the signer, so the signature covers the query too.
            String target = path + (query == null ? "" : "?" + query);
            // URI.create throws IllegalArgumentException for a malformed base URL plus target; the
            // catch below turns that into Failed.
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(AurenConfig.apiBaseUrl() + target)) // re-read: hot reload applies
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", USER_AGENT);
            // A config with only the gate secret sends signed requests carrying no Authorization
            // header.
            if (!token.isEmpty()) {
                builder.header("Authorization", "Bearer " + token);
            }
            // The JSON built here is signed exactly, then sent as the same string.
            String json = body != null ? GSON.toJson(body) : "";
            // For a request without a body, json is the empty string, and that empty string is
            // what gets signed. When there is a body, the exact string signed here is the one
            // published below, so signed and sent content match.
            if (!secret.isEmpty()) {
                Signer.Signed sig = Signer.sign(secret, method, target, json);
                builder.header("X-Auren-Ts", sig.ts())
                        .header("X-Auren-Nonce", sig.nonce())
                        .header("X-Auren-Sig", sig.sig());
            }
            // Content-Type is declared only when a body is actually sent.
            if (body != null) {
                builder.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            } else {
                // Used by every GET here; a POST with a null body would also go out empty.
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }
            // After this point no exception from request building can escape, since the only
            // failure expected from the builder was caught by the IllegalArgumentException
            // handler.
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // A hand-edited config can hold an unusable URL — fail, never crash.
            AurenMod.LOG.warn("Auren API {} {} failed: apiBaseUrl is not a usable URL ({})",
                    method, path, e.getMessage());
            // No request is sent and nothing is retried; the warning is logged on every such call,
            // with no rate limit.
            return CompletableFuture.completedFuture(new ApiResult.Failed<>("bad apiBaseUrl"));
        }

        // The body is decoded as UTF-8. orTimeout ends a stuck call with TimeoutException.
        // handleAsync moves logging and parsing onto EXECUTOR, so they never run on the internal
        // thread that fires the timeout.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .orTimeout(HARD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .handleAsync((response, error) -> {
                    if (error != null) {
                        // Errors reaching handle can arrive wrapped in CompletionException, so the
                        // root cause is dug out before it is classified.
                        Throwable cause = unwrap(error);
                        // Method + path + reason — never a header.
                        AurenMod.LOG.warn("Auren API {} {} failed: {}", method, path, describe(cause));
                        return new ApiResult.Failed<>(describe(cause));
                    }
                    // A Failed or Refused result from interpret has already been logged there, so
                    // nothing more is logged here.
                    return interpret(method, path, response, type);
                }, EXECUTOR);
    }

    private static <T> ApiResult<T> interpret(
            String method, String path, HttpResponse<String> response, Class<T> type) {
        // Any status outside 200–299, including 3xx and 1xx, goes down the Refused path.
        int status = response.statusCode();
        String text = response.body();

        if (status >= 200 && status < 300) {
            // For Void calls the body is not inspected, so an empty 204 or a non-JSON 200 is still
            // Ok.
            if (type == Void.class) return new ApiResult.Ok<>(status, null);
            try {
                T parsed = GSON.fromJson(text, type);
                // Gson returns null for an empty body, so a typed call that gets 200 with nothing
                // in it becomes Failed as "unreadable response".
                if (parsed == null) throw new JsonParseException("empty body");
                return new ApiResult.Ok<>(status, parsed);
            } catch (JsonParseException e) {
                AurenMod.LOG.warn("Auren API {} {} failed: HTTP {} with a body that is not the expected JSON",
                        method, path, status);
                return new ApiResult.Failed<>("unreadable response");
            }
        }

        // Refusals are data, not exceptions: {"error": ..., "reason": ...}.
        String error = null;
        // Both fields stay null when the body is empty, is not JSON, or omits them.
        String reason = null;
        // A syntax error is a JsonParseException subtype, so an HTML error page lands in the catch
        // below instead of escaping.
        try {
            ApiModels.ErrorBody parsed = GSON.fromJson(text, ApiModels.ErrorBody.class);
            if (parsed != null) {
                error = parsed.error;
                reason = parsed.reason;
            }
        } catch (JsonParseException ignored) {
            // Non-JSON error page (a proxy's HTML, say): fall back to the code.
        }
        // For example, a 502 from a proxy with an HTML body yields error "http_502" with a null
        // reason.
        if (error == null) error = "http_" + status;

        AurenMod.LOG.warn("Auren API {} {} failed: HTTP {} ({})",
                method, path, status, error);
        // The status is kept alongside error and reason so callers can tell, for example, a 404
        // from a 403 even when no error code was parsed.
        return new ApiResult.Refused<>(status, error, reason);
    }

    /**
     * Loops because wrappers can nest. It stops at the first exception without a cause, so it
     * never returns null.
     */
    private static Throwable unwrap(Throwable t) {
        while ((t instanceof CompletionException || t instanceof ExecutionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** A short reason for the log line and the failed result. */
    private static String describe(Throwable t) {
        // TimeoutException comes from the 20-second orTimeout, and HttpTimeoutException from the
        // request or connect limit; both give the same text.
        if (t instanceof TimeoutException || t instanceof HttpTimeoutException) {
            return "timed out";
        }
        if (t instanceof ConnectException) {
            return "connection refused or unreachable";
        }
        String message = t.getMessage();
        // An IOException with no message yields "IOException"; with a message m it yields
        // "IOException: m".
        return t.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }
}
