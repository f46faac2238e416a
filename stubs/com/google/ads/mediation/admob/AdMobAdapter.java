/* Stand-in for Google Mobile Ads (not served by any registry): only what app.ads.AdMobProvider calls. */
package com.google.ads.mediation.admob;

/** Names the network whose extras an AdRequest carries. */
public class AdMobAdapter {
}
