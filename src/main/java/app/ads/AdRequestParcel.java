/*
 * A request object with final fields that crosses binder as a tagged parcel. writeToParcel emits
 * each of its 24 fields under ids 1 to 24, and AdRequestParcelCreator reads them back by the same
 * ids. The constructor replaces a null extras, customTargeting or keywordList with an empty
 * container, so those three are never null afterwards; every other reference field may be null.
 * equals and hashCode cover the same 23 fields and leave out adSizeOptions, so two requests that
 * differ only there are equal.
 */
package app.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.lp;

import app.parcel.ParcelableBase;
import app.parcel.ParcelWriter;
import app.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public final class AdRequestParcel extends ParcelableBase
{
	/**
	 * CREATOR is the reader paired with writeToParcel, and the field ids used in both must stay
	 * identical.
	 */
	public static final Parcelable.Creator<AdRequestParcel> CREATOR = new AdRequestParcelCreator();

    public final int ageMode;
    
    public final Bundle extras;
    
    public final int gender;
    
    public final boolean manualImpressions;
    
    public final String postalCode;
    
    public final boolean isTestDevice;
    
    public final List categoryExclusions;
    
    public final List keywords;
    
    public final boolean designedForFamilies;
    
    public final String contentUrl;
    
    public final String mediationId;
    
    public final String requestAgent;
    
	public final String requestPackage;

    public final int maxAdContentRating;
    
    public final Location location;
    
    public final TargetingParcel locationParcel;
    
    public final String sessionId;
    
    public final Bundle publisherExtras;
    
    public final int versionCode;
    
    public final int sessionVersion;
    
    public final AdRequestOptionsParcel adSizeOptions;
    
    public final Bundle customTargeting;
    
    public final List keywordList;
    
    public final long birthday;
    
    /**
     * The argument order follows the parcel ids rather than the field declarations; for example,
     * the tenth argument is locationParcel, written under id 10. Every argument is stored by
     * reference, so later changes to a passed Bundle or List show through this object.
     */
    public AdRequestParcel(int versionCode, long birthday, Bundle extras, int gender, List keywords, 
    		boolean isTestDevice, int ageMode, boolean manualImpressions, String postalCode, TargetingParcel locationParcel,
    		Location location, String contentUrl, Bundle customTargeting, Bundle publisherExtras, List categoryExclusions,
    		String requestAgent, String requestPackage, boolean designedForFamilies, AdRequestOptionsParcel adSizeOptions, 
    		int maxAdContentRating, String mediationId, List keywordList, int sessionVersion, String sessionId)
    {
    	this.versionCode = versionCode;
    	
    	this.birthday = birthday;
    	
    	// Replacing null here means equals, hashCode and writeToParcel all see an empty Bundle
    	// where the caller passed null.
    	if(extras == null) {
    		extras = new Bundle();
    	}
    	
    	this.extras = extras;
    	
    	this.gender = gender;
    	this.keywords = keywords;
        this.isTestDevice = isTestDevice;
        this.ageMode = ageMode;
        this.manualImpressions = manualImpressions;
        this.postalCode = postalCode;
        this.locationParcel = locationParcel;
        this.location = location;
        this.contentUrl = contentUrl;
        
        // customTargeting gets the same null-to-empty treatment as extras.
        if(customTargeting == null) {
        	customTargeting = new Bundle();
        }
        
        this.customTargeting = customTargeting;
        // Unlike customTargeting, publisherExtras and categoryExclusions keep a null as given.
        this.publisherExtras = publisherExtras;
        this.categoryExclusions = categoryExclusions;
        this.requestAgent = requestAgent;
        this.requestPackage = requestPackage;
        this.designedForFamilies = designedForFamilies;
        this.adSizeOptions = adSizeOptions;
        this.maxAdContentRating = maxAdContentRating;
        this.mediationId = mediationId;
        // keywordList is the third field that never stays null, defaulting to an empty ArrayList.
        if(keywordList == null) {
        	keywordList = new ArrayList();
        }
        this.keywordList = keywordList;
        this.sessionVersion = sessionVersion;
        this.sessionId = sessionId;
    }
    
    /**
     * Returns true only when other is an AdRequestParcel and every compared field matches; the
     * first mismatch leaves equal false. The three Bundle fields are compared through lp.a, the
     * other references through ObjectUtils.equal, and primitives with ==.
     */
    @Override
    public final boolean equals(final Object other) {
    	AdRequestParcel that;
    	
    	boolean equal = false;
    	
        if (other instanceof AdRequestParcel) {
            
        } else {
        	  return false;
          }
    	  
    	  that = ((AdRequestParcel)other);
    	  
    	  int ownVersion = this.versionCode;
    	  int otherVersion = that.versionCode;
    	  
    	  if(ownVersion == otherVersion) {
    	  if( this.birthday ==  that.birthday) {
    		  if(lp.a(this.extras, that.extras)) {
    			  if(this.gender == that.gender) {
    				  if(ObjectUtils.equal(this.keywords, that.keywords)) {
    					  if(this.isTestDevice == that.isTestDevice) {
    						  if(this.ageMode == that.ageMode) {
    							  if(this.manualImpressions == that.manualImpressions) {
    								  if(ObjectUtils.equal(this.postalCode, that.postalCode)) {
    									  if(ObjectUtils.equal(this.locationParcel, that.locationParcel)) {
    										  if(ObjectUtils.equal(this.location, that.location)) {
    											  if(ObjectUtils.equal(this.contentUrl, that.contentUrl)) {
    												  if(lp.a(this.customTargeting, that.customTargeting)) {
    													  if(lp.a(this.publisherExtras, that.publisherExtras)) {
    														  if(ObjectUtils.equal(this.categoryExclusions, that.categoryExclusions)) {
    															  if(ObjectUtils.equal(this.requestAgent, that.requestAgent)) {
    																  if(ObjectUtils.equal(this.requestPackage, that.requestPackage)) {
    																	  if(this.designedForFamilies == that.designedForFamilies) {
    																	  if(this.maxAdContentRating == that.maxAdContentRating) {
    																		  if(ObjectUtils.equal(this.mediationId, that.mediationId)) {
    																			  if(ObjectUtils.equal(this.keywordList, that.keywordList)) {
    																				  if(this.sessionVersion == that.sessionVersion) {
    																					  // sessionId is reached, and decides the result, only
    																					  // when all earlier checks have passed.
    																					  equal = ObjectUtils.equal(this.sessionId, that.sessionId);
    																				  }
    																				
    																			  }
    																		  }
    																	  }
    	   } 
        }
      }
     }
    }
   }
  }    }    }    }  }    }
    }
    }    }}}}
    
    return equal;
    }
    
    
    /**
     * Hashes exactly the fields that equals compares, so equal requests hash alike; a field added
     * to one list must be added to the other.
     */
    @Override
    public final int hashCode() { return ObjectUtils.hash(this.versionCode, this.birthday, this.extras, this.gender, this.keywords, this.isTestDevice,
      this.ageMode, this.manualImpressions, this.postalCode, this.locationParcel, this.location, this.contentUrl, 
      this.customTargeting, this.publisherExtras, this.categoryExclusions, this.requestAgent, this.requestPackage, this.designedForFamilies, this.maxAdContentRating, this.mediationId, this.keywordList, this.sessionVersion, this.sessionId);
    
    }

	/**
	 * The fields are written between beginObjectHeader and finishObjectHeader, and the latter
	 * receives the position the former returned. Each id written here is one of the cases
	 * AdRequestParcelCreator switches on.
	 */
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		int headerPosition  = ParcelWriter.beginObjectHeader(dest);
		 
		ParcelWriter.writeInt(dest, 1, this.versionCode);
		ParcelWriter.writeLong(dest, 2, this.birthday);
		ParcelWriter.writeBundle(dest, 3, this.extras, false);
		ParcelWriter.writeInt(dest, 4, this.gender);
		ParcelWriter.writeList(dest, 5, this.keywords, false);
	    ParcelWriter.writeBoolean(dest, 6, this.isTestDevice);
	    ParcelWriter.writeInt(dest, 7, this.ageMode);
	    ParcelWriter.writeBoolean(dest, 8, this.manualImpressions);
	    ParcelWriter.writeString(dest, 9, this.postalCode, false);
	    ParcelWriter.writeParcelable(dest, 10, this.locationParcel, flags, false);
	    ParcelWriter.writeParcelable(dest, 11, this.location, flags, false);
	    ParcelWriter.writeString(dest, 12, this.contentUrl, false);
	    ParcelWriter.writeBundle(dest, 13, this.customTargeting, false);
	    ParcelWriter.writeBundle(dest, 14, this.publisherExtras, false);
	    ParcelWriter.writeList(dest, 15, this.categoryExclusions, false);
	    ParcelWriter.writeString(dest, 16, this.requestAgent, false);
	    ParcelWriter.writeString(dest, 17, this.requestPackage, false);
	    ParcelWriter.writeBoolean(dest, 18, this.designedForFamilies);
	    // adSizeOptions travels under id 19 even though equals and hashCode ignore it.
	    ParcelWriter.writeParcelable(dest, 19, this.adSizeOptions, flags, false);
	    ParcelWriter.writeInt(dest, 20, this.maxAdContentRating);
	    ParcelWriter.writeString(dest, 21, this.mediationId, false);
	    ParcelWriter.writeList(dest, 22, this.keywordList, false);
	    ParcelWriter.writeInt(dest, 23, this.sessionVersion);
	    ParcelWriter.writeString(dest, 24, this.sessionId, false);
	    
	    ParcelWriter.finishObjectHeader(dest, headerPosition);
	}



}
