/*
 * Holds one file's length and path, both kept as strings.
 */
package net.jaldanix.SDK;

public class JFileInfo {
	public String m_szFileLength;
	public String m_szFilePath;
}
