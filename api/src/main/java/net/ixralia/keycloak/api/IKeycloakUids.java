package net.ixralia.keycloak.api;

public interface IKeycloakUids {

	/**
	 * The Keycloak realm id of a domain, which is the domain uid itself.
	 */
	static String realmId(String domainUid) {
		return domainUid;
	}
}
