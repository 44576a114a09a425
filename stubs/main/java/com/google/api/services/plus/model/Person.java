// Stands in for com.google.api.services.plus.model.Person (Google+ API client): the profile people().get()
// answers; its JSON keys are kept as generic data (nothing is read from it).
package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;

public class Person extends GenericJson {
}
