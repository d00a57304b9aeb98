// Stands in for the hosted data service's Java client (its builder), which no registry serves;
// written from this project's callers.
package com.quavavio.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Builds a TDClient from an endpoint, an API key, extra headers and the SSL flag. */
public class TDClientBuilder {
    private String endpoint;
    private String apiKey;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private boolean useSSL;

    /** This stand-in reads no configuration file, so there is nothing for loadConfig to load. */
    TDClientBuilder(boolean loadConfig) {
    }

    /** A value starting with http:// or https:// is used as is; a bare host gets a scheme from setUseSSL. */
    public TDClientBuilder setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public TDClientBuilder setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public TDClientBuilder setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public TDClientBuilder setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
        return this;
    }

    public TDClient build() {
        String url = Objects.requireNonNull(endpoint, "endpoint");
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = (useSSL ? "https://" : "http://") + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return new TDClient(url, apiKey, headers);
    }
}
