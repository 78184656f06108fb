// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// d_2 = AdDimension.
package com.smaato.soma;

public enum d_2 { DEFAULT }
