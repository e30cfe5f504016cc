package net.ixralia.core.api.auth;

/**
 * Authentication properties of a domain. Domain properties are keyed by the
 * constant's name.
 */
public enum AuthDomainProperties {

	/**
	 * Full URL of the domain's OpenID configuration document.
	 */
	OPENID_HOST
}
