// Stand-in for the NativeX monetization SDK (not served by Maven Central), under its obfuscated names:
// d.e = NativeXAdPlacement.
package com.nativex.monetization.d;

public enum e { Main_Menu_Screen }
