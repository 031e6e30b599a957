// Stand-in for the AWS Kinesis Recorder (log upload, not served): a recorder bound to a folder, a region and credentials.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

public class KinesisRecorder extends AbstractKinesisRecorder {

    private final Regions region;
    private final AWSCredentialsProvider credentialsProvider;

    /**
     * The region and credentials are only stored and never read, unlike the real recorder, which
     * uses them to reach Kinesis.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory);
        this.region = region;
        this.credentialsProvider = credentialsProvider;
    }
}
