/*
 * Declares an empty class with no members or behavior of its own.
 */
package com.drarovo.ice;

public class MyGcmListenerService  {
}
