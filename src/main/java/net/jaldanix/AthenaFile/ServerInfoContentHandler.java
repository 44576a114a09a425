/*
 * Turns the XML text of server discovery replies into ServerInfo records and adds them to the list
 * held by the libUniFileTransfer object. SetParam must run before parsing. It creates the record
 * being filled and binds the list's owner; without it, every end tag is ignored. Text from
 * characters() gathers in a buffer that startDocument creates. Each end tag copies the trimmed
 * text into the field named by the tag. Each closing UniMSG tag snapshots the gathered fields into
 * a new record, resets the working record for the next reply, and adds the snapshot to the shared
 * list.
 */
package net.jaldanix.AthenaFile;

import java.util.Arrays;

import net.jaldanix.SDK.libUniFileTransfer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ServerInfoContentHandler implements ContentHandler 
{
    private StringBuffer buf;
    private ServerInfo m_Serverinfo;    
    /**
     * Owner of m_ServerInfoArray; when null, field values are still gathered but no record is
     * added.
     */
    public libUniFileTransfer m_pMain = null;
    public void  SetParam(libUniFileTransfer pMain){
    	m_Serverinfo = new ServerInfo();
    	// every field starts as "", so a reply without MsgType or IP fails the check in endElement
    	m_Serverinfo.Reset();
    	m_pMain = pMain; 
    }
    
    public void  characters(char[] ch,int start,int length)throws SAXException {
            buf.append(ch, start, length);
      
    }

    public void  endDocument()throws SAXException {
        
    
    }

    public void endElement(java.lang.String uri,java.lang.String localName,java.lang.String qName) 
    throws SAXException {

    	 // Guards against a parse started without SetParam.
    	 if(m_Serverinfo == null) return;
    	 String nullStr = "";
         // Whitespace-only or empty text is skipped, so a field keeps whatever value it already
         // had instead of being blanked.
         if(!buf.toString().trim().equals(nullStr)){
        	 String szValue = buf.toString().trim();
        	 if(qName.equals("MsgType")){
        		 m_Serverinfo.MsgType = (szValue!=null?szValue:"");
        	 }else if(qName.equals("IP")){
        		 m_Serverinfo.IP = (szValue!=null?szValue:"");
        	 }else if(qName.equals("Port")){
        		 m_Serverinfo.Port = (szValue!=null?szValue:"");
        	 }else if(qName.equals("Name")){
        		 m_Serverinfo.Name = (szValue!=null?szValue:"");
        	 }else if(qName.equals("Status")){
        		 m_Serverinfo.Status = (szValue!=null?szValue:"");
        	 }else if(qName.equals("DeviceMaker")){
        		 m_Serverinfo.DeviceMaker = (szValue!=null?szValue:"");
        	 }else if(qName.equals("ModelNumber")){
        		 m_Serverinfo.ModelNumber = (szValue!=null?szValue:"");
        	 }else if(qName.equals("MAC")){
        		 m_Serverinfo.MAC = (szValue!=null?szValue:"");
        	 }        	
         }
         // The buffer is cleared only at end tags, so whitespace between tags is prepended to the
         // next element's text; the trim above removes it.
         buf.setLength(0);  
         if (m_pMain != null)
         {
         if(qName.equals("UniMSG")){
        	 // A fresh object is stored because m_Serverinfo is reset and reused for the next
        	 // UniMSG in the same document.
        	 ServerInfo oSrvInfo = new ServerInfo();
        	 oSrvInfo.MsgType = m_Serverinfo.MsgType;
        	 oSrvInfo.IP = m_Serverinfo.IP;
        	 oSrvInfo.Port = m_Serverinfo.Port;
        	 oSrvInfo.Name = (m_Serverinfo.Name != null) ? m_Serverinfo.Name : "";
        	 oSrvInfo.Status = m_Serverinfo.Status;
        	 oSrvInfo.DeviceMaker = m_Serverinfo.DeviceMaker;
        	 oSrvInfo.ModelNumber = m_Serverinfo.ModelNumber;
        	 oSrvInfo.MAC = m_Serverinfo.MAC;
        	 m_Serverinfo.Reset();
        	 if(oSrvInfo.MsgType != "" && oSrvInfo.IP != ""){
        		 m_pMain.m_ServerInfoArray.add(oSrvInfo);        		 
        	 }
         }   
         // Runs after every end tag and drops all null entries from the shared list, not just one.
         m_pMain.m_ServerInfoArray.removeAll(Arrays.asList((ServerInfo)null));           
         }
    }

    public void  endPrefixMapping(java.lang.String prefix)throws SAXException {
     
    }

    public void ignorableWhitespace(char[] ch,int start, int length) throws SAXException {
    }

    public void processingInstruction(java.lang.String target,java.lang.String data) throws SAXException {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void skippedEntity(java.lang.String name) throws SAXException {
    }

    public void startDocument() throws SAXException{
        
      // A new buffer per document, so text from an earlier parse cannot leak into this one.
      buf = new StringBuffer();
    }

    public void startElement(java.lang.String uri, java.lang.String localName,java.lang.String qName,Attributes atts) throws SAXException {
    }

    public void startPrefixMapping(java.lang.String prefix,java.lang.String uri)throws SAXException {
        
    }

}
