// Stand-in for the Smaato SOMA SDK (not served by Maven Central), under its obfuscated names:
// f_2 = AdDownloaderInterface.
package com.smaato.soma;

public interface f_2 {
}
