package it.medieval.dualfm.cache;

import java.util.HashMap;

/**
 * Creates objects on first request and keeps them by id.
 */
abstract class ObjectCache {

	private final HashMap objects;

	protected abstract Object create(int id);

	public ObjectCache() {
		objects = new HashMap();
	}

	/**
	 * The id is boxed as the map key. A null from create is not kept, so create runs again on the
	 * next call.
	 */
	public synchronized final Object get(int id) {
		Object out = objects.get(id);
		if(out == null) {
			out = create(id);
			objects.put(id, out);
		}
		return out;
	}

}
