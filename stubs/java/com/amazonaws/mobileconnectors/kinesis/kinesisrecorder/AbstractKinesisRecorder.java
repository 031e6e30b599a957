// Stand-in for the AWS Kinesis Recorder (log upload, not served): records are kept in a folder on disk; submitAllRecords hands them on to the folder "submitted" beside them (what the stream got), as there is no Kinesis service here.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractKinesisRecorder {

    private static final long DISK_BYTE_LIMIT = 5L * 1024L * 1024L;

    private final File recordsDir;
    private long sequence = 0;

    protected AbstractKinesisRecorder(File directory) {
        recordsDir = new File(directory, "kinesis_recorder");
        recordsDir.mkdirs();
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        if (data == null) {
            throw new AmazonClientException("record data is null");
        }
        if (getDiskBytesUsed() + data.length > getDiskByteLimit()) {
            throw new AmazonClientException("record store is full");
        }
        File record = new File(recordsDir, System.currentTimeMillis() + "_" + (sequence++) + "_" + streamName + ".rec");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(record);
            out.write(data);
        } catch (IOException e) {
            record.delete();
            throw new AmazonClientException("failed to save record", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Records never reach Kinesis here: each file is moved into the "submitted" folder by
     * submitRecord, while the real recorder sends saved records to the Kinesis service and needs
     * the network to do so.
     */
    public synchronized void submitAllRecords() {
        File[] records = recordsDir.listFiles();
        if (records == null) {
            return;
        }
        for (File record : records) {
            if (record.isFile()) {
                submitRecord(record);
                record.delete();
            }
        }
    }

    /**
     * Where a record goes when it is submitted: this stand-in keeps what the stream got in the folder "submitted".
     */
    protected void submitRecord(File record) {
        File submitted = new File(recordsDir, "submitted");
        submitted.mkdirs();
        if (!record.renameTo(new File(submitted, record.getName()))) {
            throw new AmazonClientException("failed to submit record " + record.getName());
        }
    }

    public synchronized long getDiskBytesUsed() {
        long used = 0;
        File[] records = recordsDir.listFiles();
        if (records != null) {
            for (File record : records) {
                if (record.isFile()) {
                    used += record.length();
                }
            }
        }
        return used;
    }

    public long getDiskByteLimit() {
        return DISK_BYTE_LIMIT;
    }
}
