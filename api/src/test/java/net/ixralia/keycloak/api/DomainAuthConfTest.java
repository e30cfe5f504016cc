/*
 * Checks that DomainAuthConf.failed keeps the domain uid and error, reports authType INVALID, has
 * no realm id and leaves its realm, provider, client, kerberos and settings parts empty.
 */
package net.ixralia.keycloak.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DomainAuthConfTest {

	@Test
	void failedIsInvalidAndCarriesTheError() {
		DomainAuthConf conf = DomainAuthConf.failed("acme", "no realm");
		assertEquals("acme", conf.domainUid);
		assertEquals("INVALID", conf.authType);
		assertEquals("no realm", conf.error);
		assertNull(conf.realmId);
		assertTrue(conf.realm.isEmpty() && conf.provider.isEmpty() && conf.client.isEmpty()
				&& conf.kerberos.isEmpty() && conf.settings.isEmpty());
	}
}
