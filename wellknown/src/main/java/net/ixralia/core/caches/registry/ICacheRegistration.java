/*
 * Lets a component put its caches into a shared registry.
 */
package net.ixralia.core.caches.registry;

public interface ICacheRegistration {

	void registerCaches(CacheRegistry registry);
}
