package net.ixralia.domain.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ixralia.core.container.model.ItemValue;
import net.ixralia.domain.api.Domain;
import net.ixralia.domain.api.IDomains;

/**
 * Stand-in for the core server's domain service, which is not part of this
 * library: the domains are kept in memory, put there by the caller. Registered
 * in META-INF/services so that ServerSideServiceProvider finds it.
 */
public class InMemoryDomains implements IDomains {

	private static final Map<String, ItemValue<Domain>> domains = new ConcurrentHashMap<>();

	public static void put(String uid, Map<String, String> properties) {
		ItemValue<Domain> item = new ItemValue<>();
		item.uid = uid;
		item.value = new Domain();
		item.value.properties = properties;
		domains.put(uid, item);
	}

	@Override
	public ItemValue<Domain> get(String uid) {
		return domains.get(uid);
	}

	@Override
	public List<ItemValue<Domain>> all() {
		return List.copyOf(domains.values());
	}
}
