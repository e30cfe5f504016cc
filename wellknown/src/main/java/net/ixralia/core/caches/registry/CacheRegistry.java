package net.ixralia.core.caches.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.benmanes.caffeine.cache.Cache;

/**
 * Keeps the caches of a program by name, so that the program can read their
 * stats or flush them.
 */
public class CacheRegistry {

	private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

	public void register(String name, Cache<?, ?> cache) {
		caches.put(name, cache);
	}

	public Cache<?, ?> get(String name) {
		return caches.get(name);
	}
}
