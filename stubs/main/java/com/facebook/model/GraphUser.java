// Stands in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x: the /me answer s10_welcome reads.
package com.facebook.model;

public class GraphUser {
	private String m_strName;
	private String m_strEmail;

	public GraphUser(String name, String email) {
		m_strName = name;
		m_strEmail = email;
	}

	public String getName() {
		return m_strName;
	}

	public String getFirstName() {
		return m_strName.split(" ")[0];
	}

	public Object getProperty(String propertyName) {
		return propertyName.equals("email") ? m_strEmail : null;
	}
}
