/*
 * SAX handler that fills OfflineActivity's folder and file lists from a listing document. A
 * Folders or Files start tag sets the current section, and each Line end tag adds its trimmed text
 * to the list for that section. File entries also take the size last read from an element's first
 * attribute, formatted as Bytes, Kb or Mb. SetParam must be called before parsing, because
 * startDocument clears the activity's lists.
 */
package net.jaldanix.AthenaFile;

import java.text.DecimalFormat;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class OfflineDirectoryHandler implements ContentHandler {
	 private StringBuffer buf;
	 private OfflineActivity m_pMain;
	 public	 int	m_nCmdType;
	 private String m_szLevel;
	 private String m_szCurrFileSize;
	 
	public void SetParam(OfflineActivity pMain) {
		m_pMain = pMain;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		m_pMain.m_lstsz_ServerFolders.clear();
    	m_pMain.m_lstJFileInfo_ServerFiles.clear();
    	// Resetting the section means that Line elements appearing before any Folders or Files tag
    	// are ignored.
    	m_szLevel = "";	
		buf = new StringBuffer();
		
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void startElement(String namespaceURI, String localName, String fullName, Attributes atts)
			throws SAXException 
	{
		if( fullName.compareTo("Folders") == 0 || fullName.compareTo("Files") == 0)
			m_szLevel = fullName;
		
		
		// the first attribute holds the file size in bytes
		String szValue = atts.getValue(0);
		// Any element with an attribute updates the size, so a Line uses its own size or the one
		// from the nearest earlier element that had an attribute. Examples: 512 gives "512.00
		// Bytes", 2048 gives 2048/1024 = "2.00 Kb", and 3145728 gives "3.00 Mb".
		if (szValue != null) {
	        m_szCurrFileSize = szValue;
	        DecimalFormat  df = new DecimalFormat("0.00");
	        double  Filesize = Double.parseDouble(szValue);
	    	if(Filesize>=1024) {
	    		Filesize = Filesize/1024;
	    		if(Filesize>=1024)
	    		      m_szCurrFileSize = df.format(Filesize/1024) + " Mb";
	    		else
	    			m_szCurrFileSize = df.format(Filesize) + " Kb";
	    	}else
                  m_szCurrFileSize = df.format(Filesize) + " Bytes";
		}
		
	}

	@Override
	public void endElement(String namespaceURI, String localName, String fullName) throws SAXException {
         if (fullName.compareTo("Line") == 0) {
        	if(m_szLevel.compareTo("Folders")==0){
        		m_pMain.m_lstsz_ServerFolders.add(buf.toString().trim());
        	}else if(m_szLevel.compareTo("Files")==0){
        		JFileInfo pFileInfo = new JFileInfo();
        		pFileInfo.m_szFilePath = buf.toString().trim();
        		pFileInfo.m_szFileLength = m_szCurrFileSize;
        		m_pMain.m_lstJFileInfo_ServerFiles.add(pFileInfo);
        	}
		} 
        // Clearing after every end tag keeps text from earlier elements out of the next Line;
        // whitespace between tags still collects here, which is why values are trimmed.
        buf.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// The parser may deliver one text node in several chunks, so the text is appended here and
		// read only at the end tag.
		buf.append(ch, start, length);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}	

}
