/*
 * Collects request settings through chained setters, and build turns them into an AdRequestParcel,
 * filling the remaining constructor slots with fixed values.
 */
package app.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class AdRequestBuilder {

	private Bundle extras = new Bundle();
	private List keywords = new ArrayList();
	private boolean testMode = false;
	private int gender = -1;
	/**
	 * customTargeting, publisherExtras, categoryExclusions and testDevices have no setter. They
	 * stay empty unless they are changed through a built parcel's fields, which share these same
	 * objects.
	 */
	private final Bundle customTargeting = new Bundle();
	private final Bundle publisherExtras = new Bundle();
	private final List categoryExclusions = new ArrayList();
	private int version = -1;
	private String postalCode = null;
	private final List testDevices = new ArrayList();
	private int timeoutMs = 60000;
    
	/**
	 * build passes versionCode 8, birthday -1 and ageMode -1. By argument position, setVersion's
	 * value fills maxAdContentRating, testDevices fills keywordList and timeoutMs fills
	 * sessionVersion. A null from setExtras becomes an empty Bundle in the constructor, while a
	 * null keywords list stays null.
	 */
	public final AdRequestParcel build() {
		return new AdRequestParcel(8, -1L, this.extras, this.gender, this.keywords, this.testMode, 
				-1, false, this.postalCode, null, null, null, this.customTargeting, 
				this.publisherExtras, this.categoryExclusions, null, null, false, 
				null, this.version, null, this.testDevices, this.timeoutMs, null);
	}
	
		public final AdRequestBuilder setExtras(Bundle bundle) {
			this.extras = bundle;
			return this;
		}
		
		public final AdRequestBuilder setTimeoutMs(int timeout) {
			this.timeoutMs = timeout;
			return this;
		}
		
		public final AdRequestBuilder setTestMode(boolean test) {
			this.testMode = test;
			return this;
		}
		
		public final AdRequestBuilder setKeywords(List keywords) {
			this.keywords = keywords;
			return this;
		}
		
		public final AdRequestBuilder setPostalCode(String zip) {
			this.postalCode = zip;
			return this;
		}
		
		public final AdRequestBuilder setGender(int gender) {
			this.gender = gender;
			return this;
		}
		
		public final AdRequestBuilder setVersion(int version) {
			this.version = version;
			return this;
			
		}
}
