// Stand-in for the Mobile Ads SDK's AdRequest (com.google.android.gms.ads.AdRequest): nothing is
// ever sent to an ad server, so the network extras it is built with are not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

	public static class Builder {

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
