// Stand-in for play-services-fitness's FitnessOptions (not served): the Fit data types an account is
// asked to grant (see GoogleSignIn.hasPermissions / requestPermissions).
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.HashSet;
import java.util.Set;

public final class FitnessOptions {

    private final Set<String> dataTypeNames;

    private FitnessOptions(Set<String> dataTypeNames) {
        this.dataTypeNames = dataTypeNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The names of the data types asked for; used by the stand-in GoogleSignIn. */
    public Set<String> dataTypeNames() {
        return dataTypeNames;
    }

    public static final class Builder {
        private final Set<String> dataTypeNames = new HashSet<>();

        public Builder addDataType(DataType dataType) {
            dataTypeNames.add(dataType.getName());
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(dataTypeNames);
        }
    }
}
