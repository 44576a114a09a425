/*
 * Holds one invitation's name, email and ID strings, set once in the constructor and exposed only
 * through getters.
 */
package net.jaldanix.AthenaFile;

public class InviteItem {

	public InviteItem(String _name, String _email, String _id)
	{
		m_strName = _name;
		m_strEmail = _email;
		m_strID = _id;
		
	}

	public String getName() {return m_strName;}
	public String getEmail() { return m_strEmail; }
	public String getID() { return m_strID; }

	private String m_strName;
	private String m_strEmail;
	private String m_strID;
	

}
