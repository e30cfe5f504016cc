/*
 * Feeds the base provider from the shared domain settings map, calling Shared.mapDomainSettings()
 * on each lookup instead of keeping a reference.
 */
package net.ixralia.keycloak.utils.wellknown;

import java.util.Map;
import java.util.Set;

import net.ixralia.hornetq.client.Shared;

/**
 * {@link OpenIdWellKnownProvider} implementation for web-side consumers.
 * Reads per-domain authentication settings through
 * {@link Shared#mapDomainSettings()}.
 */
public class WebSideOpenIdWellKnownProvider extends OpenIdWellKnownProvider {

    public WebSideOpenIdWellKnownProvider() {
        super(new DomainPropertiesReader() {
            @Override
            public Map<String, String> forDomain(String domainUid) {
                // A null here makes the base provider's fetch return null and its issuer index
                // build skip this domain.
                return Shared.mapDomainSettings().get(domainUid);
            }

            @Override
            public Set<String> allDomainUids() {
                // Each settings key is used as a domain uid when the realm-id and issuer indices
                // are built.
                return Shared.mapDomainSettings().keys();
            }
        });
    }
}
