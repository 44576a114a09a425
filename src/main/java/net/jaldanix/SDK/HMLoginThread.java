/*
 * Declares an empty class with no fields or methods.
 */
package net.jaldanix.SDK;

public class HMLoginThread
{
}
