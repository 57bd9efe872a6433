/*
 * Adds nothing to UnityPlayerNativeActivity and exposes it under this class name.
 */
package com.ixterio.global.wrathofbelial;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
	
}
