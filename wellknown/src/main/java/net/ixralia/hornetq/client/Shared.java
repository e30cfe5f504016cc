package net.ixralia.hornetq.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings shared within the running program, kept in memory.
 */
public class Shared {

	public static class SharedMap<K, V> {

		private final Map<K, V> map = new ConcurrentHashMap<>();

		public V get(K key) {
			return map.get(key);
		}

		public Set<K> keys() {
			return map.keySet();
		}

		public void put(K key, V value) {
			map.put(key, value);
		}
	}

	private static final SharedMap<String, Map<String, String>> domainSettings = new SharedMap<>();

	/**
	 * Each domain uid to its flat property map.
	 */
	public static SharedMap<String, Map<String, String>> mapDomainSettings() {
		return domainSettings;
	}
}
