// Stand-in for the legacy AdMob SDK's ad request, which cannot be had here.
package com.google.ads;

/**
 * A request for an ad with no targeting.
 */
public class AdRequest {

	public AdRequest() {
	}
}
