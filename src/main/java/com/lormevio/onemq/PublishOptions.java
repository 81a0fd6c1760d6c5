/*
 * Plain holder of optional publish settings with public fields, filled through its Builder. Any
 * field not set stays null. Headers build up one entry at a time or are replaced by a whole map.
 */
package com.lormevio.onemq;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

// This class allows methods to have optional params
@SuppressWarnings("unused")
public class PublishOptions {
    public static Builder newBuilder() {
        return new Builder();
    }

    public String clientId;
    public String traceId;
    public Duration[] delays;
    public Map<String, String> headers;

    public static class Builder {
        /**
         * Each Builder wraps one options object and build returns that same object, so with-calls
         * made after build still change it.
         */
        private PublishOptions options = new PublishOptions();

        public PublishOptions build() {
            return this.options;
        }

        public Builder withClientId(String clientId) {
            this.options.clientId = clientId;
            return this;
        }

        public Builder withTraceId(String traceId) {
            this.options.traceId = traceId;
            return this;
        }

        public Builder withDelays(Duration[] delays) {
            this.options.delays = delays;
            return this;
        }

        /**
         * The map is created on the first withHeader. Repeating a key overwrites its earlier
         * value.
         */
        public Builder withHeader(String key, String value) {
            if (this.options.headers == null) {
                this.options.headers = new HashMap<>();
            }

            this.options.headers.put(key, value);
            return this;
        }

        public Builder withHeaders(Map<String, String> headers) {
            // Stores the caller's map itself, so later withHeader calls write into that map.
            // Passing null makes the next withHeader start a fresh map.
            this.options.headers = headers;
            return this;
        }
    }
}
