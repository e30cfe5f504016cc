/*
 * Pairs a value with its uid, as domain lookups return it.
 */
package net.ixralia.core.container.model;

public class ItemValue<T> {

	public String uid;

	public T value;
}
