/* Stand-in for the AWS SDK for Android, which no registry here serves: the AWS regions the app names. */
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only one region exists here; the SDK enum lists many.
     */
    US_WEST_2
}
