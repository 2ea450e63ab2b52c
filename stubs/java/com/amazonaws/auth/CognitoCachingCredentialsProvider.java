// Stand-in for the AWS Cognito identity (a sign-in service; the aws-android-sdk-core class of this
// name asks Cognito's hosts for an identity of the pool and temporary keys for it). Here the pool's
// guest identity gets the keys of the S3 host on this machine (s3rver's account "S3RVER"), so the
// S3 client signs its requests for that host. Only the members the app calls.
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final String identityPoolId;
    private AWSCredentials credentials;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
    }

    /** The guest identity of the pool: one per pool. */
    public String getIdentityId() {
        return identityPoolId + ":guest";
    }

    @Override
    public synchronized AWSCredentials getCredentials() {
        if (credentials == null) refresh();
        return credentials;
    }

    @Override
    public synchronized void refresh() {
        credentials = new BasicAWSCredentials("S3RVER", "S3RVER");
    }
}
