// Stand-in for the Places SDK Place (com.google.android.libraries.places, not served here): name,
// address and position of a place, built with Place.builder() and passed in Intents (Parcelable).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.maps.model.LatLng;

/**
 * Holds only name, address and position, of the SDK's many place fields.
 */
public final class Place implements Parcelable {
    public enum Field { NAME, ADDRESS, LAT_LNG }

    private final String name;
    private final String address;
    private final LatLng latLng;

    private Place(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String address;
        private LatLng latLng;

        public Builder setAddress(String address) { this.address = address; return this; }

        public Builder setLatLng(LatLng latLng) { this.latLng = latLng; return this; }

        /**
         * Name is always null here: this builder lacks the SDK's setName.
         */
        public Place build() { return new Place(null, address, latLng); }
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(address);
        out.writeParcelable(latLng, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override public Place createFromParcel(Parcel in) {
            return new Place(in.readString(), in.readString(), in.readParcelable(LatLng.class.getClassLoader()));
        }

        @Override public Place[] newArray(int size) { return new Place[size]; }
    };
}
