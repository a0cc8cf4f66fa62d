// Stand-in for play-services-fitness's Session (not served): a workout session. The app only builds
// one and never starts or reads it, so it holds nothing.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {

    private Session() {
    }

    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setIdentifier(String identifier) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }
}
