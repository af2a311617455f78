/*
 * Rebuilds an AdRequestParcel from a parcel written by its writeToParcel. It reads tagged fields
 * up to the object's end, routes each one by field id into a local, and then passes all 24 locals
 * to the constructor. Fields may arrive in any order; an id seen twice keeps the later value, and
 * an absent id leaves its default of 0, false or null.
 */
package app.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

import java.util.ArrayList;

public final class AdRequestParcelCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(final Parcel parcel) {
		
		AdRequestParcel request;
		
		// end is the end position of this object, and the loop reads only up to it.
		int end = ParcelReader.readObjectEnd(parcel);
		
		// These defaults stand for fields missing from the parcel. For example, a parcel holding
		// only ids 1 and 4 gives a request with versionCode and gender set, extras,
		// customTargeting and keywordList turned into empty containers by the constructor, and
		// everything else 0, false or null.
		int versionCode = 0;
		
		long birthday = 0L;
		
		Bundle extras = null;
		
		int gender = 0;
		
		ArrayList keywords = null;
		
		boolean isTestDevice = false;
		
		int ageMode = 0;
		
		boolean manualImpressions = false;
		
		String postalCode = null;
		
		TargetingParcel locationParcel = null;
		
		Location location = null;
		
		String contentUrl = null;
		
		Bundle customTargeting = null;
		
		Bundle publisherExtras = null;
		
		ArrayList categoryExclusions = null;
		
		String requestAgent = null;
		
		String requestPackage = null;
		
		boolean designedForFamilies = false;
		
		AdRequestOptionsParcel adSizeOptions = null;
		
		int maxAdContentRating = 0;
		
		String mediationId = null;
		
		ArrayList keywordList = null;
		
		int sessionVersion = 0;
		
		String sessionId = null;
		
		while(parcel.dataPosition() < end) {
			
			// getFieldId takes the id from this header, and the same header value is then passed
			// to the matching read call.
			int header = ParcelReader.readHeader(parcel);
			
			switch(ParcelReader.getFieldId(header)) {
            	case 1:
            		versionCode = ParcelReader.readInt(parcel, header);
            		break;
            	case 2:
            		birthday = ParcelReader.readLong(parcel, header);
            		break;
            	case 3:
            		extras = ParcelReader.readBundle(parcel, header);
            		break;
            	case 4:
            		gender = ParcelReader.readInt(parcel, header);
            		break;
            	case 5:
            		keywords = ParcelReader.readList(parcel, header);
            		break;
            	case 6:
            		isTestDevice = ParcelReader.readBoolean(parcel, header);
            		break;
            	case 7:
            		ageMode = ParcelReader.readInt(parcel, header);
            		break;
            	case 8:
                    manualImpressions = ParcelReader.readBoolean(parcel, header);
                    break;
            	case 9:
            		postalCode = ParcelReader.readString(parcel, header);
            		break;
            	case 10:
            		// Nested parcelables are read with the CREATOR of the type that writeToParcel
            		// stores under that id, and the cast relies on that pairing.
            		locationParcel = (TargetingParcel) ParcelReader.readParcelable(parcel, header, TargetingParcel.CREATOR);
            		break;
            	case 11:
            		location = (Location) ParcelReader.readParcelable(parcel, header, Location.CREATOR);
            		break;
            	case 12:
            		contentUrl = ParcelReader.readString(parcel, header);
            		break;
            	case 13:
                    customTargeting = ParcelReader.readBundle(parcel, header);
                    break;
            	case 14:
                    publisherExtras = ParcelReader.readBundle(parcel, header);
                    break;
            	case 15:
            		categoryExclusions = ParcelReader.readList(parcel, header);
            		break;
            	case 16:
            		requestAgent = ParcelReader.readString(parcel, header);
            		break;
            	case 17:
            		requestPackage = ParcelReader.readString(parcel, header);
            		break;
            	case 18:
            		designedForFamilies = ParcelReader.readBoolean(parcel, header);
            		break;
            	case 19:
            		adSizeOptions = (AdRequestOptionsParcel) ParcelReader.readParcelable(parcel, header, AdRequestOptionsParcel.CREATOR);
            		break;
            	case 20:
            		maxAdContentRating = ParcelReader.readInt(parcel, header);
            		break;
            	case 21:
            		mediationId = ParcelReader.readString(parcel, header);
            		break;
            	case 22:
            		keywordList = ParcelReader.readList(parcel, header);
            		break;
            	case 23:
            		sessionVersion = ParcelReader.readInt(parcel, header);
            		break;
            	case 24:
            		sessionId = ParcelReader.readString(parcel, header);
            		break;
            	// Ids outside 1 to 24 are handed to skipField rather than stored, so the loop
            	// still moves on toward end.
            	default:
            		ParcelReader.skipField(parcel, header);
            		break;                            
			}
			
		}
		
		// Called once the loop has stopped, with the same end that bounded it.
		ParcelReader.checkEnd(parcel, end);
		
		request = new AdRequestParcel(versionCode, birthday, extras, gender, keywords, 
				isTestDevice, ageMode, manualImpressions, postalCode, 
				locationParcel, location, contentUrl, customTargeting, 
				publisherExtras, categoryExclusions, requestAgent, requestPackage, 
				designedForFamilies, adSizeOptions, maxAdContentRating, mediationId, 
				keywordList, sessionVersion, sessionId
		);
		
		return request;
		
	}

    /**
     * Every slot of the returned AdRequestParcel array starts as null.
     */
    @Override
    public final Object[] newArray(int size) {
        return new AdRequestParcel[size];
    }
}
