/*
 * A process-wide registry of DomainInstance objects keyed by Long, handed out as a shared mutable
 * ConcurrentHashMap.
 */
package de.galvevel.workbench.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DomainInstanceList {
	private static final Map<Long, DomainInstance> DOMAINS = new ConcurrentHashMap<>();

	private DomainInstanceList() {
	}

	public static Map<Long, DomainInstance> get() {
		return DOMAINS;
	}
}
