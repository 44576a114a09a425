/*
 * SAX handler that turns a server folder listing into a LocalFileSystemActivity's folder list,
 * file list and server directory. SetParam must be called before parsing, because startDocument
 * clears the activity's lists. Text is gathered in a buffer between tags and filed under whichever
 * Folders or Files section is open. endDocument then calls OnParserServerDirectory when m_nCmdType
 * is 0.
 */
package net.jaldanix.AthenaFile;

import java.text.DecimalFormat;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ServerDirectoryHandler implements ContentHandler {


	private LocalFileSystemActivity	m_pMain;
	/**
	 * Name of the last Folders or Files element opened; it decides which list each Line goes to.
	 */
	private String					m_szLevel;
	private String					m_szCurrFileSize;

	public  int						m_nCmdType;
	private StringBuffer			m_buf;
	
	
	public void SetParam(LocalFileSystemActivity pMain) {
		m_pMain = pMain;
	}

	public ServerDirectoryHandler() {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		m_pMain.m_lstsz_ServerFolders.clear();
		m_pMain.m_lstJFileInfo_ServerFiles.clear();
		
		m_szLevel = "";
		m_buf = new StringBuffer();
	}

	@Override
	public void endDocument() throws SAXException {
		if ( m_nCmdType == 0 ) {
			m_pMain.OnParserServerDirectory();
		}
	}

	@Override
	public void processingInstruction(String target, String instruction) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String fullName, Attributes attributes)
			throws SAXException {
		if (			fullName.compareTo("Folders") == 0
			||			fullName.compareTo("Files") == 0
			) {
			m_szLevel = fullName;
		}
		
		// The first attribute of any element, if present, is read as a byte count: 500 gives
		// 500.00 Bytes, 2048 gives 2.00 Kb, 3145728 gives 3.00 Mb; non-numeric text throws
		// NumberFormatException out of the parse.
		String	szValue = attributes.getValue(0);
		if ( szValue != null ) {
			m_szCurrFileSize = szValue;
			
			DecimalFormat	df = new DecimalFormat("0.00");
			double	Filesize = Double.parseDouble(szValue);
	       	if(Filesize>=1024) {
	       		Filesize = Filesize/1024;
	       		if (Filesize>=1024) {
	       			m_szCurrFileSize = df.format(Filesize/1024) + " Mb";
	       		}
	       		else {
	       			m_szCurrFileSize = df.format(Filesize) + " Kb";
	       		}
	       			
	       	}else
	       		m_szCurrFileSize = df.format(Filesize) + " Bytes";
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String fullName) throws SAXException {
		if ( fullName.compareTo("Line") == 0 ) {
			if ( m_szLevel.compareTo("Folders") == 0 ) {
				m_pMain.m_lstsz_ServerFolders.add(m_buf.toString().trim());
			}
			else if ( m_szLevel.compareTo("Files") == 0 ) {
				JFileInfo	jFileInfo = new JFileInfo();
				jFileInfo.m_szFilePath = m_buf.toString().trim();
				jFileInfo.m_szFileLength = m_szCurrFileSize;
				m_pMain.m_lstJFileInfo_ServerFiles.add(jFileInfo);
				
			}
		}
		else if ( fullName.compareTo("SourcePath") == 0 ) {
			m_pMain.m_szServerDir = m_buf.toString().trim();
		}
		
		// Cleared after every end tag, so each value holds only the text since the previous tag,
		// trimmed when used.
		m_buf.setLength(0);
	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		m_buf.append(chars, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

}
