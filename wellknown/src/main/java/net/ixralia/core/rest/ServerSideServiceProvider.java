package net.ixralia.core.rest;

import java.util.ServiceLoader;

import net.ixralia.core.context.SecurityContext;

/**
 * Hands out the implementations of the APIs that the running program provides
 * and registers in {@code META-INF/services}.
 */
public class ServerSideServiceProvider {

	private ServerSideServiceProvider() {
	}

	public static ServerSideServiceProvider getProvider(SecurityContext context) {
		return new ServerSideServiceProvider();
	}

	public <T> T instance(Class<T> api) {
		return ServiceLoader.load(api).findFirst()
				.orElseThrow(() -> new IllegalStateException("No implementation of " + api.getName() + " is registered"));
	}
}
