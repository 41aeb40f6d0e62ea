// Stand-in for the UTLF document repository (the real server is not available): reads <folder>/<kind>/<safe localid>.utlf, with an LRU cache.
package jp.ac.ixteria.db.utlf.repository;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import jp.ac.ixteria.db.utlf.*;

public class UTLFRepositoryResolver implements UTLFResolver {
	private final UTLFRepositoryClient client;
	private int capacity;
	// Keeps misses (null) too.
	private final LinkedHashMap<String,UTLF> cache = new LinkedHashMap<String,UTLF>(16, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<String,UTLF> e) { return size() > capacity; }
	};

	/** cacheCapacity: number of documents kept in memory. */
	public UTLFRepositoryResolver(UTLFRepositoryClient client, int cacheCapacity) {
		this.client = client;
		this.capacity = Math.max(0, cacheCapacity);
	}

	public synchronized void setCacheCapacity(int n) {
		capacity = Math.max(0, n);
		var it = cache.entrySet().iterator();
		while (cache.size() > capacity) { it.next(); it.remove(); }
	}

	private static String safe(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

	public UTLF resolve(UTLFId id) throws UTLFException, IOException {
		File folder = client.getFolder();
		if (folder == null || id == null || id.getKind() == null || id.getLocalId(1) == null) return null;
		String kind = safe(id.getKind()), local = safe(id.getLocalId(1)), key = kind + "/" + local;
		synchronized (this) {
			if (cache.containsKey(key)) return cache.get(key);
		}
		File f = new File(new File(folder, kind), local + ".utlf");
		UTLF u = f.isFile() ? new UTLF(f) : null;
		synchronized (this) {
			if (capacity > 0) cache.put(key, u);
		}
		return u;
	}
}
