/*
 * Command-line demo that registers each domainUid=url argument with both domain sources, then, for
 * the core-side and the web-side provider in turn, prints each domain's four endpoints and
 * realm-id round trip and the domain each issuer argument maps to. It ends with the statistics of
 * the cache the providers filled, read back from the registry under the name Registration gave it.
 */
package net.ixralia.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.ixralia.core.api.auth.AuthDomainProperties;
import net.ixralia.core.caches.registry.CacheRegistry;
import net.ixralia.domain.service.InMemoryDomains;
import net.ixralia.hornetq.client.Shared;
import net.ixralia.keycloak.api.IKeycloakUids;
import net.ixralia.keycloak.utils.wellknown.CoreSideOpenIdWellKnownProvider;
import net.ixralia.keycloak.utils.wellknown.OpenIdWellKnownProvider;
import net.ixralia.keycloak.utils.wellknown.WebSideOpenIdWellKnownProvider;

/**
 * Does a caller's part. Arguments: one or more domainUid=configurationUrl (an
 * empty URL stands for a domain with no OpenID host), then any issuers to
 * resolve.
 */
public class WellKnownExample {

	public static void main(String[] args) {
		List<String> domainUids = new ArrayList<>();
		List<String> issuers = new ArrayList<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// Once an issuer is seen, every later argument counts as an issuer, even one
			// containing '='.
			if (eq < 0 || !issuers.isEmpty()) {
				issuers.add(arg);
				continue;
			}
			String uid = arg.substring(0, eq);
			String url = arg.substring(eq + 1);
			Map<String, String> properties = url.isEmpty() ? Map.of()
					: Map.of(AuthDomainProperties.OPENID_HOST.name(), url);
			// The web side reads Shared and the core side the domain service, so each domain goes
			// into both.
			Shared.mapDomainSettings().put(uid, properties);
			InMemoryDomains.put(uid, properties);
			domainUids.add(uid);
		}

		CacheRegistry registry = new CacheRegistry();
		new OpenIdWellKnownProvider.Registration().registerCaches(registry);

		for (OpenIdWellKnownProvider provider : List.of(new CoreSideOpenIdWellKnownProvider(),
				new WebSideOpenIdWellKnownProvider())) {
			String side = provider.getClass().getSimpleName();
			for (String uid : domainUids) {
				System.out.printf("%s %s: authorization=%s token=%s end_session=%s jwks=%s; realm %s -> %s%n", side,
						uid, provider.authorizationEndpoint(uid), provider.tokenEndpoint(uid),
						provider.endSessionEndpoint(uid), provider.jwksUri(uid), IKeycloakUids.realmId(uid),
						provider.domainUidForRealmId(IKeycloakUids.realmId(uid)));
			}
			for (String issuer : issuers) {
				System.out.printf("%s issuer %s -> %s%n", side, issuer, provider.domainUidForIssuer(issuer));
			}
		}
		System.out.println("OpenIdWellKnownCache " + registry.get("OpenIdWellKnownCache").stats());
	}
}
