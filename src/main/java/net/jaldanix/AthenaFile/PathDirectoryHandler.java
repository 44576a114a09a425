/*
 * Collects folder names from an XML folder-listing reply into PathListActivity's m_lstItem while a
 * SAX parse runs. startElement records whether the parser is inside a Folders or a Files section,
 * characters gathers the text, and endElement adds each Line's trimmed text only while the section
 * is Folders. startDocument empties the list, so each parse replaces the names of the one before.
 */
package net.jaldanix.AthenaFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler filling PathListActivity's list with the folder names of a
 * GetServerFolderListByPath reply; files are left out. SetParam must be called before parsing.
 */
public class PathDirectoryHandler extends DefaultHandler {
	private StringBuffer buf;
	private PathListActivity m_pMain;
	private String m_szLevel;

	public void SetParam(PathListActivity pMain) {
		m_pMain = pMain;
	}

	@Override
	public void startDocument() throws SAXException {
		m_pMain.m_lstItem.clear();
		m_szLevel = "";
		buf = new StringBuffer();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String fullName, Attributes atts)
			throws SAXException {
		if (fullName.compareTo("Folders") == 0 || fullName.compareTo("Files") == 0)
			m_szLevel = fullName;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String fullName) throws SAXException {
		if (fullName.compareTo("Line") == 0 && m_szLevel.compareTo("Folders") == 0)
			m_pMain.m_lstItem.add(buf.toString().trim());
		// The buffer is cleared after every end tag, not only Line. Otherwise text from other
		// elements would run into the next name.
		buf.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		buf.append(ch, start, length);
	}
}
