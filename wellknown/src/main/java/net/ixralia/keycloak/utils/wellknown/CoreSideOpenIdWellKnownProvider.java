package net.ixralia.keycloak.utils.wellknown;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.domain.api.Domain;
import net.ixralia.domain.api.IDomains;

/**
 * {@link OpenIdWellKnownProvider} implementation for core-side consumers.
 * Reads per-domain authentication settings through
 * {@link IDomains#get(String)} and enumerates all domains through
 * {@link IDomains#all()} for the realm-id and issuer index builds, both with
 * the system security context.
 */
public class CoreSideOpenIdWellKnownProvider extends OpenIdWellKnownProvider {

	/**
	 * Every read below runs under the system security context, not the caller's, so domain
	 * settings are visible whatever identity triggered the lookup.
	 */
	public CoreSideOpenIdWellKnownProvider() {
		super(new DomainPropertiesReader() {
			@Override
			public Map<String, String> forDomain(String domainUid) {
				ItemValue<Domain> domain = ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM)
						.instance(IDomains.class).get(domainUid);
				// An unknown domain yields null, which makes the provider treat the domain as
				// having no OpenID configuration.
				return domain != null ? domain.value.properties : null;
			}

			@Override
			public Set<String> allDomainUids() {
				// Collecting to a set matches the interface contract; each call lists all domains
				// again.
				return ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).instance(IDomains.class).all()
						.stream().map(domain -> domain.uid).collect(Collectors.toSet());
			}
		});
	}
}
