/*
 * Stand-in for the AWS SDK for Android's Cognito sign-in, which is a sign-in service that can't be
 * had here: it only keeps the identity pool it was given.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }
}
