// Stand-in for AdMob's ad request (ads are not rebuilt).
package com.google.ads;

public class AdRequest {
}
