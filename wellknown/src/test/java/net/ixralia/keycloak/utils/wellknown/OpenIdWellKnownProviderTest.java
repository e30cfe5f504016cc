/*
 * Tests the OpenID well-known providers against a loopback HTTP server that serves JSON
 * configuration documents by path and counts the requests for each path, so a test can tell a
 * cached answer from a new fetch. Most tests use the web-side provider, whose domains come from
 * Shared; the last one uses the core-side provider, which reads domains through InMemoryDomains.
 * Before each test the providers' static state is reset and the server's documents, statuses and
 * counts are cleared.
 */
package net.ixralia.keycloak.utils.wellknown;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonObject;
import net.ixralia.core.api.auth.AuthDomainProperties;
import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.domain.service.InMemoryDomains;
import net.ixralia.hornetq.client.Shared;
import net.ixralia.keycloak.api.IKeycloakUids;

class OpenIdWellKnownProviderTest {

	private static final String OPENID_HOST = AuthDomainProperties.OPENID_HOST.name();

	/**
	 * Configuration documents by path; any other path answers 404 with no body.
	 */
	private static final Map<String, String> documents = new ConcurrentHashMap<>();

	/**
	 * Status codes by path, in place of 200 for a document.
	 */
	private static final Map<String, Integer> statuses = new ConcurrentHashMap<>();

	/**
	 * Requests by path, counted by the server handler and read through requests(path).
	 */
	private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

	private static HttpServer server;

	private final WebSideOpenIdWellKnownProvider provider = new WebSideOpenIdWellKnownProvider();

	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back; the second 0 asks for
		// the default backlog.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = documents.getOrDefault(path, "").getBytes(UTF_8);
			// An empty body stands for no document and answers 404 with length -1, meaning no
			// body; a document answers its status override or 200, so a published error body with
			// status 404 goes out as a 404 with that body.
			exchange.sendResponseHeaders(body.length > 0 ? statuses.getOrDefault(path, 200) : 404,
					body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void reset() {
		// The 1_000 passed here is what the issuer test outwaits with its 1,100 ms sleep before
		// expecting a rebuild.
		OpenIdWellKnownProvider.resetStaticStateForTest(1_000);
		// Domains of earlier tests stay, without an OpenID host.
		Shared.mapDomainSettings().keys().forEach(uid -> Shared.mapDomainSettings().put(uid, Map.of()));
		documents.clear();
		statuses.clear();
		requests.clear();
	}

	private static String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	private static String publish(String path, JsonObject document) {
		documents.put(path, document.encode());
		return url(path);
	}

	private static void domain(String uid, String host) {
		// A null host stores an empty map, as for a domain with no OpenID host.
		Shared.mapDomainSettings().put(uid, host == null ? Map.of() : Map.of(OPENID_HOST, host));
	}

	private static int requests(String path) {
		// An unseen path counts 0 and adds no entry.
		return requests.getOrDefault(path, new AtomicInteger()).get();
	}

	/**
	 * The issuer index is built in the background: asks again until it answers.
	 */
	private static String awaitIssuer(OpenIdWellKnownProvider provider, String issuer) throws InterruptedException {
		String uid = provider.domainUidForIssuer(issuer);
		// At most 100 retries 50 ms apart, about five seconds, before returning null.
		for (int i = 0; uid == null && i < 100; i++) {
			Thread.sleep(50);
			uid = provider.domainUidForIssuer(issuer);
		}
		return uid;
	}

	@Test
	void endpointsAreFetchedOnceAndAgainForAChangedHost() {
		domain("web", publish("/web", new JsonObject().put("authorization_endpoint", "a").put("token_endpoint", "t")
				.put("end_session_endpoint", "e").put("jwks_uri", "j")));
		assertEquals(List.of("a", "t", "e", "j"), List.of(provider.authorizationEndpoint("web"),
				provider.tokenEndpoint("web"), provider.endSessionEndpoint("web"), provider.jwksUri("web")));
		// All four endpoints came from one fetch.
		assertEquals(1, requests("/web"));

		// The cache key holds the host URL, so pointing the domain at /moved fetches afresh.
		domain("web", publish("/moved", new JsonObject().put("token_endpoint", "t2")));
		assertEquals("t2", provider.tokenEndpoint("web"));
	}

	@Test
	void noHostUnknownDomainOrFailedFetchGiveNullAndAFailedFetchIsRetried() {
		domain("plain", null);
		assertNull(provider.tokenEndpoint("plain"));
		assertNull(provider.tokenEndpoint("unknown"));

		domain("down", url("/down"));
		assertNull(provider.tokenEndpoint("down"));
		publish("/down", new JsonObject().put("error", "Realm does not exist"));
		statuses.put("/down", 404);
		// A body served with status 404 is still a failed fetch.
		assertNull(provider.tokenEndpoint("down"));
		statuses.clear();
		publish("/down", new JsonObject().put("token_endpoint", "t"));
		assertEquals("t", provider.tokenEndpoint("down"));
		// One request per lookup: failed fetches were not kept.
		assertEquals(3, requests("/down"));
	}

	@Test
	void issuerIndexPrefersAccessTokenIssuerAndRebuildsAfterAPartialBuild() throws InterruptedException {
		domain("one", publish("/one", new JsonObject().put("issuer", "plain-one").put("access_token_issuer", "token-one")));
		domain("two", url("/two"));
		assertEquals("one", awaitIssuer(provider, "token-one"));
		// access_token_issuer wins over issuer, so plain-one finds nothing; /two answered 404 in
		// that build.
		assertNull(provider.domainUidForIssuer("plain-one"));

		publish("/two", new JsonObject().put("issuer", "issuer-two"));
		// Within the cooldown a miss starts no rebuild.
		assertNull(provider.domainUidForIssuer("issuer-two"));
		Thread.sleep(1_100);
		// The miss within the cooldown sent no request to /two.
		assertEquals(1, requests("/two"));
		assertEquals("two", awaitIssuer(provider, "issuer-two"));
	}

	@Test
	void aBuildThatReachesNoIssuerIsNotStartedAgainWithinTheCooldown() {
		domain("lost", url("/lost"));
		assertNull(provider.domainUidForIssuer("lost-issuer"));
		assertNull(provider.domainUidForIssuer("lost-issuer"));
		// Two misses, one request: the second started no new build.
		assertEquals(1, requests("/lost"));
	}

	@Test
	void invalidateRebuildsTheRealmIdIndexAndDropsOnlyThatDomainsConfiguration() {
		domain("r1", publish("/r1", new JsonObject().put("token_endpoint", "t1")));
		domain("r10", publish("/r10", new JsonObject().put("token_endpoint", "t10")));
		assertEquals("r1", provider.domainUidForRealmId(IKeycloakUids.realmId("r1")));
		domain("late", null);
		// The realm-id index was built by the lookup before late was added, so late is missing.
		assertNull(provider.domainUidForRealmId(IKeycloakUids.realmId("late")));
		provider.tokenEndpoint("r1");
		provider.tokenEndpoint("r10");

		provider.invalidate("r1");
		assertEquals("late", provider.domainUidForRealmId(IKeycloakUids.realmId("late")));
		provider.tokenEndpoint("r1");
		provider.tokenEndpoint("r10");
		// invalidate rebuilt the realm-id index and refetched only r1, not r10, whose uid starts
		// with r1.
		assertEquals(2, requests("/r1"));
		assertEquals(1, requests("/r10"));
	}

	@Test
	void registrationPutsTheCacheIntoTheRegistry() {
		CacheRegistry registry = new CacheRegistry();
		new OpenIdWellKnownProvider.Registration().registerCaches(registry);
		String host = publish("/registered", new JsonObject().put("token_endpoint", "t"));
		domain("registered", host);
		provider.tokenEndpoint("registered");
		// Cache keys join the domain uid and the host URL with '|'.
		assertTrue(registry.get("OpenIdWellKnownCache").asMap().containsKey("registered|" + host));
	}

	@Test
	void coreSideReadsDomainsThroughTheDomainService() throws InterruptedException {
		String host = publish("/core", new JsonObject().put("issuer", "core-issuer").put("token_endpoint", "t"));
		// Only the domain service knows this domain, not Shared.
		InMemoryDomains.put("core", Map.of(OPENID_HOST, host));
		CoreSideOpenIdWellKnownProvider core = new CoreSideOpenIdWellKnownProvider();
		assertEquals("t", core.tokenEndpoint("core"));
		assertEquals("core", awaitIssuer(core, "core-issuer"));
		assertEquals("core", core.domainUidForRealmId(IKeycloakUids.realmId("core")));
		assertNull(core.tokenEndpoint("unknown"));
	}
}
