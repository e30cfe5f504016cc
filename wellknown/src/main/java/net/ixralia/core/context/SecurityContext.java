package net.ixralia.core.context;

/**
 * The identity under which a call runs.
 */
public class SecurityContext {

	/**
	 * The system's own context, which sees every domain.
	 */
	public static final SecurityContext SYSTEM = new SecurityContext();
}
