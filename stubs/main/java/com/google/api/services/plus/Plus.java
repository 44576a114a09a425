// Stands in for com.google.api.services.plus.Plus (Google+ API client; no served version fits google-api-client
// 1.5.0-beta): only the members s10_welcome and s30_google_login call, built on the real 1.5.0-beta HTTP classes.
// people().get(userId).execute() GETs https://www.googleapis.com/plus/v1/people/{userId} with the request
// initializer (the OAuth resource) and parses the JSON answer into a Person.
package com.google.api.services.plus;

import java.io.IOException;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.plus.model.Person;

public class Plus {
	private HttpTransport m_transport;
	private JsonFactory m_jsonFactory;
	private HttpRequestInitializer m_initializer;

	public static Builder builder(HttpTransport transport, JsonFactory jsonFactory) {
		Builder builder = new Builder();
		builder.m_plus.m_transport = transport;
		builder.m_plus.m_jsonFactory = jsonFactory;
		return builder;
	}

	public People people() {
		return new People();
	}

	public static class Builder {
		private Plus m_plus = new Plus();

		public Builder setApplicationName(String applicationName) {
			return this;
		}

		public Builder setHttpRequestInitializer(HttpRequestInitializer initializer) {
			m_plus.m_initializer = initializer;
			return this;
		}

		public Plus build() {
			return m_plus;
		}
	}

	public class People {
		public Get get(String userId) {
			return new Get(userId);
		}

		public class Get {
			private String m_strUserId;

			Get(String userId) {
				m_strUserId = userId;
			}

			public Person execute() throws IOException {
				HttpRequest request = m_transport.createRequestFactory(m_initializer)
						.buildGetRequest(new GenericUrl("https://www.googleapis.com/plus/v1/people/" + m_strUserId));
				request.addParser(new JsonHttpParser(m_jsonFactory));
				return request.execute().parseAs(Person.class);
			}
		}
	}
}
