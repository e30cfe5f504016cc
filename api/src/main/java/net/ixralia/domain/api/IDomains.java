package net.ixralia.domain.api;

import java.util.List;

import net.ixralia.core.container.model.ItemValue;

public interface IDomains {

	/**
	 * @return the domain, or null for an unknown uid
	 */
	ItemValue<Domain> get(String uid);

	List<ItemValue<Domain>> all();
}
