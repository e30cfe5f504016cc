package net.ixralia.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * TLS contexts used to reach the program's services: the JVM's default trust.
 */
public class Trust {

	public SSLContext getSSLContext(String service) {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
