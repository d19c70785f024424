package com.att.webrtcsdk.apicall;

import retrofit.RestAdapter;

/**
 * Retrofit client of one REST endpoint, creating the {@link ApiService} for it.
 */
public class RestClient {
    private final ApiService apiService;

    /**
     * The adapter and service are built once here, so every getApiService call returns the same
     * service instance.
     */
    public RestClient(String baseUrl) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .build();
        apiService = restAdapter.create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }
}
