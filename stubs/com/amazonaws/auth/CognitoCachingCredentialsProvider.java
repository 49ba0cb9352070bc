/*
 * Stand-in for the AWS SDK for Android's Cognito sign-in, which is a sign-in service that can't be
 * had here: a plain stand-in that the app builds and that keeps nothing.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    /**
     * All three arguments are ignored here; the SDK's provider uses them to fetch and cache
     * Cognito credentials.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
