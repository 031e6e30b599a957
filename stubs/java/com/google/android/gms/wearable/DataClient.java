package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): data items, kept on both nodes. */
public class DataClient {
    public static final int FILTER_LITERAL = 0;
    public static final int FILTER_PREFIX = 1;

    private final DataLayer layer;

    DataClient(DataLayer layer) {
        this.layer = layer;
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        return Tasks.forResult(layer.put(request));
    }

    /** Deletes this node's item at the uri's path; the count deleted. */
    public Task<Integer> deleteDataItems(Uri uri) {
        return deleteDataItems(uri, FILTER_LITERAL);
    }

    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        // Deletes only this node's items and ignores the uri's host; Play services, given no host,
        // deletes matching items of every node.
        return Tasks.forResult(layer.delete(uri.getPath(), filterType == FILTER_PREFIX));
    }

    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        return Tasks.forResult(new DataItemBuffer(layer.find(uri.getPath(), filterType == FILTER_PREFIX)));
    }

    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        return Tasks.forResult(new GetFdForAssetResponse(asset));
    }

    public static class GetFdForAssetResponse {
        private final Asset asset;

        GetFdForAssetResponse(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(asset.data);
        }
    }
}
