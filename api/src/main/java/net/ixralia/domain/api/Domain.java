/*
 * Holds a domain's string properties, keyed for example by OPENID_HOST.
 */
package net.ixralia.domain.api;

import java.util.Map;

public class Domain {

	public Map<String, String> properties;
}
