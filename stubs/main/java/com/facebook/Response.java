// Stands in for com.facebook.Response of the Facebook Android SDK 3.x: handed to callbacks, nothing read from it.
package com.facebook;

public class Response {
}
