/*
 * Plain holder that pairs a file path string with its size text.
 */
package net.jaldanix.AthenaFile;

public class JFileInfo {
	public String         m_szFilePath;
	public String          m_szFileLength;
	public JFileInfo() { }
	
	
}
