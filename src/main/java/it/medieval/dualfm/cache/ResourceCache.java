/*
 * Creates each drawable on first request through AppResources.getDrawable and keeps it by id.
 */
package it.medieval.dualfm.cache;

import it.medieval.dualfm.AppResources;

public final class ResourceCache extends ObjectCache {

	public ResourceCache() {
		super();
	}

	@Override
	protected final Object create(int id) {
		return AppResources.getDrawable(id);
	}

}
