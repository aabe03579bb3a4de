// Stand-in for the platform's core reference source: the blob references live runtime values hold.
package com.e1c.g5rt.appengine.core.binary;

import com.e1c.g5rt.blobstorage.api.BlobId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host tells which references its live values hold and when they let go of them; a reference
 * held twice is released twice.
 */
public final class CoreBlobReferenceProvider implements BinaryHandler {
	private final Map<BlobId, Integer> held = new HashMap<>();

	public synchronized void hold(G5BinaryObjectRef ref) {
		held.merge(ref.id(), 1, Integer::sum);
	}

	public synchronized void release(G5BinaryObjectRef ref) {
		held.computeIfPresent(ref.id(), (id, count) -> count == 1 ? null : count - 1);
	}

	@Override
	public synchronized Set<BlobId> getReferencedBlobIds() {
		return new HashSet<>(held.keySet());
	}

	public synchronized boolean isReferenced(BlobId id) {
		return held.containsKey(id);
	}
}
