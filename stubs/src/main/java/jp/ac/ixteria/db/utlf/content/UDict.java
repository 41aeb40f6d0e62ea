// Stand-in for the UTLF document library (the real library is not available): an ordered multimap key -> values; a key may hold values and a child dict at once.
package jp.ac.ixteria.db.utlf.content;

import java.util.*;
import jp.ac.ixteria.db.utlf.UTLFException;

public class UDict extends UObject {
	private final LinkedHashMap<String,List<UObject>> map = new LinkedHashMap<>();

	public UDict() {}

	public Set<String> keySet() { return Collections.unmodifiableSet(map.keySet()); }

	private List<UObject> values(String key) { return map.getOrDefault(key, Collections.emptyList()); }

	// The values at the last step; each step descends into the first dict under its key.
	private List<UObject> values(UPath p) {
		List<UObject> vs = Collections.emptyList();
		UDict d = this;
		for (int i = 0; i < p.size(); i++) {
			if (d == null) return Collections.emptyList();
			vs = d.values(p.get(i));
			d = firstDict(vs);
		}
		return vs;
	}

	private static UDict firstDict(List<UObject> vs) {
		for (UObject o : vs) if (o instanceof UDict) return (UDict) o;
		return null;
	}

	private static <T> List<T> filter(Class<T> c, List<UObject> vs) {
		List<T> l = new ArrayList<>();
		for (UObject o : vs) if (c.isInstance(o)) l.add(c.cast(o));
		return l;
	}

	public <T extends UObject> List<T> getObjectList(Class<T> c, String key) { return filter(c, values(key)); }
	public <T extends UObject> List<T> getObjectList(Class<T> c, UPath p) { return filter(c, values(p)); }

	// The first integer at p; dflt when p is missing or holds only dicts; throws when it holds only other values.
	public long getInteger(UPath p, long dflt) throws UTLFException {
		boolean other = false;
		for (UObject o : values(p)) {
			if (o instanceof UInteger) return ((UInteger) o).getValue();
			other |= !o.isDict();
		}
		if (other) throw new UTLFException(p + ": no integer value");
		return dflt;
	}

	public long getInteger(String key, long dflt) {
		List<UInteger> l = getObjectList(UInteger.class, key);
		return l.isEmpty() ? dflt : l.get(0).getValue();
	}

	public double getReal(UPath p, double dflt) throws UTLFException {
		boolean other = false;
		for (UObject o : values(p)) {
			if (o instanceof UReal) return ((UReal) o).getValue();
			if (o instanceof UInteger) return ((UInteger) o).getValue();
			other |= !o.isDict();
		}
		if (other) throw new UTLFException(p + ": no real value");
		return dflt;
	}

	public double getReal(String key, double dflt) {
		for (UObject o : values(key)) {
			if (o instanceof UReal) return ((UReal) o).getValue();
			if (o instanceof UInteger) return ((UInteger) o).getValue();
		}
		return dflt;
	}

	public String getText(String key, String dflt) { return getText(new UPath(key), dflt); }

	public String getText(UPath p, String dflt) {
		List<UString> l = getObjectList(UString.class, p);
		return l.isEmpty() ? dflt : l.get(0).getText();
	}

	public void addNodeObject(String key, UObject v) { map.computeIfAbsent(key, k -> new ArrayList<>()).add(v); }

	public void addNodeObject(UPath p, UObject v) { addNodeObject(p, v, false); }

	// Creates missing intermediate dicts; with unique, a value equal to one already there is not added.
	public void addNodeObject(UPath p, UObject v, boolean unique) {
		UDict d = this;
		for (int i = 0; i < p.size() - 1; i++) {
			UDict c = firstDict(d.values(p.get(i)));
			if (c == null) d.addNodeObject(p.get(i), c = new UDict());
			d = c;
		}
		String key = p.get(p.size() - 1);
		if (!unique || !d.values(key).contains(v)) d.addNodeObject(key, v);
	}
}
