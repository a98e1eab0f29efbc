package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad request, which is not served here. It carries nothing and asks
 * for no ad.
 */
public class AdRequest {
}
