/*
 * Holds one domain's authentication configuration as plain fields and insertion-ordered string
 * maps; failed builds an error result instead.
 */
package net.ixralia.keycloak.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ixralia.core.api.BMApi;

@BMApi(version = "3", internal = true)
public class DomainAuthConf {

	public String domainUid;

	public String authType;

	public String realmId;

	/**
	 * LinkedHashMap keeps entries in insertion order; each map starts empty rather than null.
	 */
	public Map<String, String> realm = new LinkedHashMap<>();

	public Map<String, String> provider = new LinkedHashMap<>();

	public Map<String, String> client = new LinkedHashMap<>();

	public Map<String, String> kerberos = new LinkedHashMap<>();

	public Map<String, String> settings = new LinkedHashMap<>();

	public String error;

	/**
	 * Returns authType "INVALID" with the given error text, leaving realmId null and every map
	 * empty.
	 */
	public static DomainAuthConf failed(String domainUid, String error) {
		DomainAuthConf ret = new DomainAuthConf();
		ret.domainUid = domainUid;
		ret.authType = "INVALID";
		ret.error = error;
		return ret;
	}
}
