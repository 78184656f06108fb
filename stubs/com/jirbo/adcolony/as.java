// Stand-in for the AdColony SDK 2 (not served by Maven Central), under its obfuscated names:
// as = AdColonyVideoAd for a zone: s = already shown, q = confirmation wanted, a = its status;
// a() = whether the zone has an ad ready; a(boolean), a(String) and b(boolean) are the show
// options (V4VC popups), which the stand-in leaves as they are.
package com.jirbo.adcolony;

public class as {
    final String mZoneId;
    public boolean s;
    public boolean q;
    public int a;

    public as(String zoneId) { mZoneId = zoneId; }

    public boolean a() {
        Boolean ready = ax.X == null ? null : ax.X.get(mZoneId);
        return ready != null && ready;
    }

    public void a(boolean popup) { }

    public void a(String dialog) { }

    public void b(boolean popup) { }
}
