// Stand-in for the UTLF document library (the real library is not available): a document (title, date, content dict) read from and saved to XML.
package jp.ac.ixteria.db.utlf;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import jp.ac.ixteria.db.utlf.content.*;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UTLF {
	private String title, date;
	private UDict content = new UDict();

	public UTLF() {}

	public UTLF(File file) throws UTLFException, IOException {
		try (InputStream in = new FileInputStream(file)) { read(in, file.toString()); }
	}

	public UTLF(URL url) throws UTLFException, IOException {
		try (InputStream in = url.openStream()) { read(in, url.toString()); }
	}

	public UDict getContentDict() { return content; }

	/** Every value of class c directly in the content dict, whatever its key. */
	public <T extends UObject> List<T> getObjectList(Class<T> c) {
		List<T> l = new ArrayList<>();
		for (String k : content.keySet()) l.addAll(content.getObjectList(c, k));
		return l;
	}

	public <T extends UObject> List<T> getObjectList(Class<T> c, UPath p) { return content.getObjectList(c, p); }

	public void setTitle(String title) { this.title = title; }
	public void setDateNow() { date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); }
	public void setContent(UTLFContent c) { content = c.getDict(); }
	public void setContentDict(UDict d) { content = d; }

	// Reading (DOM)

	private void read(InputStream in, String name) throws UTLFException, IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler());	// errors become the thrown exception, not stderr noise
			root = b.parse(in).getDocumentElement();
		} catch (SAXException | ParserConfigurationException ex) {
			throw new UTLFException(name + ": " + ex.getMessage(), ex);
		}
		if (!root.getTagName().equals("utlf")) throw new UTLFException(name + ": the root is not <utlf>");
		for (Element e : children(root)) {
			switch (e.getTagName()) {
			case "title": title = e.getTextContent(); break;
			case "date": date = e.getTextContent().trim(); break;
			case "content":
				for (Element d : children(e)) {
					if (!d.getTagName().equals("dict")) throw new UTLFException(name + ": <" + d.getTagName() + "> in <content>");
					content = (UDict) value(d, name);
				}
				break;
			default: throw new UTLFException(name + ": unknown element <" + e.getTagName() + ">");
			}
		}
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
		return l;
	}

	private static UObject value(Element e, String name) throws UTLFException {
		String t = e.getTextContent();
		try {
			switch (e.getTagName()) {
			case "dict":
				UDict d = new UDict();
				for (Element c : children(e)) {
					if (!c.hasAttribute("key")) throw new UTLFException(name + ": <" + c.getTagName() + "> without key");
					d.addNodeObject(c.getAttribute("key"), value(c, name));
				}
				return d;
			case "string": return new UString(t);
			case "integer": return new UInteger(Long.parseLong(t.trim()));
			case "real": return new UReal(Double.parseDouble(t.trim()));
			case "date":
				String[] ymd = t.trim().split("-");
				if (ymd.length != 3) throw new NumberFormatException("not yyyy-mm-dd: " + t);
				return new UDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			case "reference":
				int i = t.indexOf(':');
				if (i < 0) throw new UTLFException(name + ": reference without kind: " + t);
				return new UReference(new UReference.TextId(t.substring(0, i).trim(), t.substring(i + 1).trim()));
			default: throw new UTLFException(name + ": unknown value <" + e.getTagName() + ">");
			}
		} catch (NumberFormatException ex) {
			throw new UTLFException(name + ": bad <" + e.getTagName() + "> value: " + ex.getMessage(), ex);
		}
	}

	// Writing (StAX), UTF-8, one element per line indented with tabs

	public void save(File file) throws UTLFException, IOException {
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file.toPath()))) {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeCharacters("\n");
			w.writeStartElement("utlf");
			if (title != null) leaf(w, 1, "title", null, title);
			if (date != null) leaf(w, 1, "date", null, date);
			indent(w, 1);
			w.writeStartElement("content");
			write(w, 2, null, content);
			indent(w, 1);
			w.writeEndElement();
			indent(w, 0);
			w.writeEndElement();
			w.writeCharacters("\n");
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException ex) {
			throw new UTLFException(file + ": " + ex.getMessage(), ex);
		}
	}

	private static void indent(XMLStreamWriter w, int depth) throws XMLStreamException {
		w.writeCharacters("\n" + "\t".repeat(depth));
	}

	private static void leaf(XMLStreamWriter w, int depth, String tag, String key, String text) throws XMLStreamException {
		indent(w, depth);
		w.writeStartElement(tag);
		if (key != null) w.writeAttribute("key", key);
		w.writeCharacters(text);
		w.writeEndElement();
	}

	private static void write(XMLStreamWriter w, int depth, String key, UObject v) throws XMLStreamException {
		if (v instanceof UDict) {
			UDict d = (UDict) v;
			indent(w, depth);
			w.writeStartElement("dict");
			if (key != null) w.writeAttribute("key", key);
			for (String k : d.keySet()) for (UObject o : d.getObjectList(UObject.class, k)) write(w, depth + 1, k, o);
			if (!d.keySet().isEmpty()) indent(w, depth);
			w.writeEndElement();
		} else {
			String tag = v instanceof UString ? "string" : v instanceof UInteger ? "integer" : v instanceof UReal ? "real"
				: v instanceof UDate ? "date" : v instanceof UReference ? "reference" : null;
			if (tag == null) throw new XMLStreamException("cannot write " + v.getClass().getName());
			leaf(w, depth, tag, key, v.toString());
		}
	}
}
