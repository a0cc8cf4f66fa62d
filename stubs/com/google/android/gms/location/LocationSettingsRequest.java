// Stand-in for play-services-location's LocationSettingsRequest: the requests whose settings are to
// be checked. The stand-in check only asks whether a location provider is enabled.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
