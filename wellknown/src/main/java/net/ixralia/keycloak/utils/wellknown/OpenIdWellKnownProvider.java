package net.ixralia.keycloak.utils.wellknown;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.ixralia.core.api.auth.AuthDomainProperties;
import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.core.caches.registry.ICacheRegistration;
import net.ixralia.keycloak.api.IKeycloakUids;
import net.ixralia.utils.Trust;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides lazy, TTL-cached access to per-domain OpenID well-known
 * configuration documents driven by {@link AuthDomainProperties#OPENID_HOST}.
 * <p>
 * Per-domain settings reads go through a {@link DomainPropertiesReader}
 * supplied by the side-specific subclass.
 * <p>
 * The whole-configuration cache is populated lazily on first access and
 * shared across all domains. The realm-id index is built on first lookup.
 * The issuer index is built asynchronously in the background on first
 * lookup; if it is not ready within a short grace period
 * ({@link #ISSUER_WAIT_MS}), the lookup that triggered the build returns
 * nothing instead of blocking, and a later lookup succeeds once the build has
 * completed. When some or all configured issuers could not be reached, a
 * cooldown has to elapse before a new background build is started, avoiding
 * an endless retry loop against unreachable issuers.
 */
public abstract class OpenIdWellKnownProvider {
    private static final Logger logger = LoggerFactory.getLogger(OpenIdWellKnownProvider.class);

    private static final long ISSUER_WAIT_MS = 500;
    private static final long ISSUER_COOLDOWN_MS = 10_000;
    /**
     * Mutable only so that resetStaticStateForTest can shorten the cooldown; every cooldown check
     * and log reads this field.
     */
    private static long issuerCooldownMs = ISSUER_COOLDOWN_MS;

    /**
     * Static, so all provider instances share it. Keys are "domainUid|host". A null returned by
     * the loader is not stored, so a failed fetch is retried on the next call.
     */
    private static final Cache<String, JsonObject> cache = Caffeine.newBuilder()
            .recordStats()
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build();
    /**
     * These indices are static too: one rebuild or invalidate affects every instance.
     */
    private static final AtomicReference<Map<String, String>> realmIdsIndex = new AtomicReference<>();
    private static final AtomicReference<Map<String, String>> issuersIndex = new AtomicReference<>();
    private static final AtomicReference<CompletableFuture<Void>> issuerBuildFuture = new AtomicReference<>();
    /**
     * Zero means no failure is pending. Otherwise it holds the time of the last build that left
     * some configured issuer unreachable.
     */
    private static volatile long lastIssuerBuildFailedAt = 0;

    private final AtomicReference<HttpClient> httpClientRef = new AtomicReference<>();

    private final DomainPropertiesReader domainsReader;

    protected OpenIdWellKnownProvider(DomainPropertiesReader domainsReader) {
        this.domainsReader = domainsReader;

    }

    public static class Registration implements ICacheRegistration {
        @Override
        public void registerCaches(CacheRegistry registry) {
            registry.register("OpenIdWellKnownCache", cache);
        }
    }

    /**
     * Supplies the properties of a domain as a flat key to value map, and the
     * uids of all known domains.
     */
    public interface DomainPropertiesReader {

        Map<String, String> forDomain(String domainUid);

        /**
         * Every domain uid known to this side. Consulted when building the
         * realm-id and issuer indices.
         */
        Set<String> allDomainUids();
    }

    public static HttpClient buildTrustedHttpClient() {
        return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
                .sslContext(new Trust().getSSLContext("keycloak")).build();
    }
    
    private HttpClient httpClient() {
        // Concurrent first calls may each build a client, but only one is kept.
        return httpClientRef.updateAndGet(h -> h != null ? h : buildTrustedHttpClient());
    }

    /**
     * Reads a field of the OpenID configuration fetched from the domain's
     * {@link AuthDomainProperties#OPENID_HOST} property value.
     *
     * @param domainUid the bm domain uid
     * @return the requested field, or {@code null} if no OpenID host is
     *         configured or the configuration could not be fetched
     */
    public String authorizationEndpoint(String domainUid) {
        return field(domainUid, "authorization_endpoint");
    }

    public String tokenEndpoint(String domainUid) {
        return field(domainUid, "token_endpoint");
    }

    public String endSessionEndpoint(String domainUid) {
        return field(domainUid, "end_session_endpoint");
    }

    public String jwksUri(String domainUid) {
        return field(domainUid, "jwks_uri");
    }

    /**
     * Reverse-resolves an OIDC {@code issuer} claim back to the matching bm
     * domain uid, using the issuer each domain's configuration declares
     * (see {@link #extractIssuer}).
     * <p>
     * The reverse index is built lazily, in the background, on first
     * invocation and rebuilt after {@link #invalidate}. If it is not ready
     * within {@value #ISSUER_WAIT_MS}ms, this method gives up and returns
     * {@code null} instead of blocking.
     */
    public String domainUidForIssuer(String issuer) {
        if (issuer == null) {
            return null;
        }

        Map<String, String> index = issuersIndex.get();
        if (index != null) {
            String uid = index.get(issuer);
            // A fully built index is never refreshed on a miss; only invalidate does that. After a
            // partial build, a miss once the cooldown has passed starts one rebuild. The miss
            // still returns null, and the old index stays in use until the rebuild replaces it.
            if (uid == null && lastIssuerBuildFailedAt > 0
                    && System.currentTimeMillis() - lastIssuerBuildFailedAt > issuerCooldownMs) {
                // Cleared first so the cooldown check in ensureIssuerBuildStarted lets the rebuild
                // through, and later misses do not trigger more rebuilds until a new failure is
                // recorded.
                lastIssuerBuildFailedAt = 0;
                ensureIssuerBuildStarted();
            }
            return uid;
        }

        CompletableFuture<Void> future = ensureIssuerBuildStarted();
        try {
            // The build keeps running after a timeout, and its result serves later lookups.
            future.get(ISSUER_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.debug("Issuer index not ready within {}ms for issuer {}", ISSUER_WAIT_MS, issuer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.debug("Issuer index build error: {}", e.getMessage());
        }

        // This can still be null. That happens on timeout, when throttled by the cooldown, or when
        // every configured issuer failed, since that outcome never publishes an index.
        Map<String, String> now = issuersIndex.get();
        return now != null ? now.get(issuer) : null;
    }

    /**
     * Reverse-resolves a Keycloak realm id back to its bm domain uid, using an
     * index built lazily from all known domain uids.
     */
    public String domainUidForRealmId(String realmId) {
        if (realmId == null) {
            return null;
        }
        Map<String, String> index = realmIdsIndex.get();
        if (index == null) {
            // Several threads may build at once; the first published index wins and the rest are
            // discarded. It stays until invalidate, so domains added later are missed until then.
            Map<String, String> built = buildRealmIds();
            index = Optional.ofNullable(realmIdsIndex.compareAndExchange(null, built)).orElse(built);
        }
        return index.get(realmId);
    }

    /**
     * Drops any cached well-known configuration of the specified domain and
     * resets all lookup indices.
     */
    public void invalidate(String domainUid) {
        // Only this domain's cached configurations are dropped, for every host it used. The
        // indices below are shared, so all domains get a rebuild.
        cache.asMap().keySet().removeIf(key -> key.startsWith(domainUid + "|"));
        realmIdsIndex.set(null);
        issuersIndex.set(null);
        issuerBuildFuture.set(null);
        lastIssuerBuildFailedAt = 0;
    }

    private String field(String domainUid, String field) {
        JsonObject configuration = fetch(domainUid);
        return configuration != null ? configuration.getString(field) : null;
    }

    private JsonObject fetch(String domainUid) {
        if (domainUid == null || domainsReader == null) {
            return null;
        }
        Map<String, String> properties = domainsReader.forDomain(domainUid);
        if (properties == null) {
            return null;
        }
        // Properties are keyed by the enum constant's name.
        String host = properties.get(AuthDomainProperties.OPENID_HOST.name());
        if (host == null) {
            return null;
        }
        // The host is part of the cache key, so a changed host never serves a
        // configuration cached from the previous one, even without a call to
        // invalidate(String).
        return cache.get(domainUid + "|" + host, key -> fetchConfiguration(domainUid, host));
    }

    private JsonObject fetchConfiguration(String domainUid, String host) {
        try {
            // The property value is requested as-is, so it must be the full URL of the
            // configuration document.
            HttpRequest request = HttpRequest.newBuilder(URI.create(host)).timeout(Duration.ofSeconds(5)).GET()
                    .build();
            // An error status, or a body that does not parse as a JSON object, ends in the catch
            // below.
            HttpResponse<String> response = httpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP status " + response.statusCode());
            }
            return new JsonObject(response.body());
        } catch (Exception e) {
            logger.error("Failed to fetch OpenID configuration for domain {}: {}", domainUid, e.getMessage());
            // Null is not cached, so the next call fetches again.
            return null;
        }
    }

    /**
     * Prefers the {@code access_token_issuer} field of the configuration and
     * falls back to its {@code issuer} field.
     */
    private String extractIssuer(JsonObject configuration) {
        return Optional.ofNullable(configuration.getString("access_token_issuer"))
                .orElse(configuration.getString("issuer"));
    }

    private Map<String, String> buildRealmIds() {
        if (domainsReader == null) {
            return Map.of();
        }
        Map<String, String> index = new HashMap<>();
        // If two uids map to the same realm id, the last one iterated wins, in set order.
        domainsReader.allDomainUids().forEach(uid -> index.put(IKeycloakUids.realmId(uid), uid));
        return Map.copyOf(index);
    }

    /**
     * Starts a background build of {@link #issuersIndex} if no build is in
     * flight and the post-failure cooldown has elapsed.
     * Returns the in-flight future, or an already-completed, dummy future when
     * throttled by the cooldown (the caller then reads whatever was already
     * there, possibly nothing).
     */
    private CompletableFuture<Void> ensureIssuerBuildStarted() {
        CompletableFuture<Void> current = issuerBuildFuture.get();
        if (current != null && !current.isDone()) {
            return current;
        }
        // With no recorded failure (zero), this check always passes.
        if (System.currentTimeMillis() - lastIssuerBuildFailedAt < issuerCooldownMs) {
            // Throttled: the caller reads whatever index is already published.
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Compares against the observed value (null or a finished future), so only one caller
        // starts a build.
        if (issuerBuildFuture.compareAndSet(current, future)) {
            Thread.ofVirtual().start(() -> {
                try {
                    buildIssuers(future);
                } finally {
                    // Completed in finally so waiters are released even if the build throws. In
                    // that case the index and failure time stay unchanged.
                    future.complete(null);
                }
            });
            return future;
        }
        // Lost the compare-and-set race with another caller that started a build.
        CompletableFuture<Void> existing = issuerBuildFuture.get();
        // Null here means invalidate cleared the future in between.
        return existing != null ? existing : CompletableFuture.completedFuture(null);
    }

    private void buildIssuers(CompletableFuture<Void> future) {
        if (domainsReader == null) {
            issuersIndex.set(Map.of());
            return;
        }
        Map<String, String> index = new HashMap<>();
        boolean atLeastOneConfigured = false;
        Map<String,String> failures = new HashMap<>();
        // Domains are fetched one after another, each bounded by the 5s connect and 5s request
        // timeouts. Successful configurations land in the shared cache.
        for (String domainUid : domainsReader.allDomainUids()) {
            Map<String, String> properties = domainsReader.forDomain(domainUid);
            if (properties == null || properties.get(AuthDomainProperties.OPENID_HOST.name()) == null) continue;
            atLeastOneConfigured=true;
            String host = properties.get(AuthDomainProperties.OPENID_HOST.name());
            JsonObject configuration = fetch(domainUid);
            if (configuration == null) {
                failures.put(domainUid, host);
                continue;
            }
            String issuer = extractIssuer(configuration);
            // A configuration with neither issuer field is skipped without counting as a failure.
            // A duplicate issuer maps to the last domain iterated.
            if (issuer != null) {
                index.put(issuer, domainUid);
            }
        }
        // After invalidate this build is stale, so it publishes nothing.
        if (issuerBuildFuture.get() != future) {
            return;
        }
        if (!atLeastOneConfigured) {
            // No domain uses OpenID: not a failure, so no cooldown.
            issuersIndex.set(Map.of());
            logger.info("Built OpenId issuer index: 0 issuers (no OIDC domains configured)");
        } else if (!index.isEmpty()) {
            issuersIndex.set(Map.copyOf(index));
            if (!failures.isEmpty()) {
                lastIssuerBuildFailedAt =  System.currentTimeMillis();
                // Integer division: 10_000 ms logs 10, and anything below 1000 ms logs 0.
                logger.warn("Partial OpenId issuer index: {} issuers built, {} unreachable (retry in {}s): {}",
                        index.size(), failures.size(), issuerCooldownMs/1000, failures);
            } else {
                lastIssuerBuildFailedAt = 0;
                logger.info("Built OpenId issuer index: {} issuers", index.size());
            }
        } else {
            lastIssuerBuildFailedAt = System.currentTimeMillis();
            logger.warn("OpenId issuer index build yielded no issuers (retry in {}s), unreachable: {}",
                    issuerCooldownMs/1000, failures);
        }
    }

    @VisibleForTesting
    public static void resetStaticStateForTest(long cooldownMs) {
        cache.invalidateAll();
        realmIdsIndex.set(null);
        issuersIndex.set(null);
        issuerBuildFuture.set(null);
        lastIssuerBuildFailedAt = 0;
        issuerCooldownMs = cooldownMs;
    }
}
