// Stand-in for the AdMob mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter):
// only used as a class literal, the key of an AdRequest's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
