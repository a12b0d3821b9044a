/*
 * Declares an empty class with no fields or methods.
 */
package com.obmemex.mobile.ifmc;

public class GCMIntentService	 {

}
