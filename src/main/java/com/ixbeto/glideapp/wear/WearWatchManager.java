/*
 * Keeps track of the watch node to talk to and whether the watch app is visible, and sends
 * Wearable messages to that node. initialize stores the context, registers with MFAWManager and as
 * a listener for two capabilities, then queries both once. Every result, initial or changed, goes
 * through handleCapability, which picks a node with chooseNode, updates wearableNode and
 * isWearAppVisible, and reports isConnected to GlideApplication. sendMessage returns null while no
 * node is chosen. Error callbacks are forwarded to GlideApplication.handleWearError.
 */
package com.ixbeto.glideapp.wear;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixbeto.glideapp.GlideApplication;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import renlario.client.wear.IMFAWManagerListener;
import renlario.client.wear.MFAWManager;

import java.util.Set;

public class WearWatchManager implements CapabilityClient.OnCapabilityChangedListener, IMFAWManagerListener {
    /**
     * The first capability decides which node is used; the second decides only whether the watch
     * app counts as visible.
     */
    private static final String CAPABILITY_GLIDE_WEAR_APP_VISIBLE = "glide_wear_app_visible";
    private static final String CAPABILITY_HAS_FVM_WATCH_CAPABILITY = "has_fvm_watch_capability";

    /**
     * The instance is created eagerly. initialize must run before sendMessage, because context is
     * null until then.
     */
    private static WearWatchManager instance = new WearWatchManager();

    private Context context;
    /**
     * A null value means not connected; it is replaced only by results for the node capability, or
     * set once by the visibility capability when it is still null.
     */
    private Node wearableNode = null;
    private boolean isWearAppVisible = false;


    public static WearWatchManager getInstance() {
        return instance;
    }

    private WearWatchManager() {
        //do nothing
    }

    // prefers the current node, then a nearby one, then any node
    private Node chooseNode(Set<Node> nodes, @Nullable Node currentNode) {
        // For example, given {A, B}: if the current node is B, B is chosen. With no current node,
        // the first nearby node is chosen. If none is nearby, whichever node the set iterates
        // first is chosen. A set with a single node returns that node directly.
        Node backup = null;
        if (nodes.isEmpty()) {
            return null;
        } else if (nodes.size() == 1) {
            return nodes.iterator().next();
        } else {
            if (currentNode != null) {
                for(Node node : nodes) {
                    if(node.equals(currentNode)) {
                        backup = currentNode;
                        break;
                    }
                }
            }

            if(backup == null) {
                for (Node node : nodes) {
                    if (node.isNearby()) {
                        backup = node;
                        break;
                    }
                }
            }

            if(backup == null) {
                return nodes.iterator().next();
            } else {
                return backup;
            }
        }
    }

    private void handleCapability(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();
        if(capabilityInfo.getName().equals(CAPABILITY_HAS_FVM_WATCH_CAPABILITY)) {
            boolean needSyncToWatch = wearableNode == null;
            boolean connectedToNode = !connectedNodes.isEmpty();

            // When no node reports the capability, chooseNode returns null and the manager becomes
            // disconnected.
            wearableNode = chooseNode(connectedNodes, wearableNode);
        } else if(capabilityInfo.getName().equals(CAPABILITY_GLIDE_WEAR_APP_VISIBLE)) {
            // A null best node clears visibility. A different node is adopted only when none is
            // set yet; otherwise visibility is left as it was. The current node itself marks the
            // app visible.
            Node bestNode = chooseNode(connectedNodes, wearableNode);
            if(bestNode == null) {
                Log.d("WearWatchManager","Wear app isn't visible! mWearableNode = " + wearableNode);
                isWearAppVisible = false;
            } else if(!bestNode.equals(wearableNode)) {
                if(wearableNode == null) {
                    wearableNode = bestNode;
                    isWearAppVisible = true;
                }
            } else {
                isWearAppVisible = true;
            }
        }
        // This runs after every capability result, including names matched by neither branch.
        GlideApplication.setWearConnected(isConnected());
    }

    public void initialize(Context context) {
        this.context = context;

        // The listeners are registered before the one-time queries, so changes that arrive while
        // the queries are pending still reach handleCapability.
        MFAWManager.getInstance().initFromHandheld(this.context, this);
        Wearable.getCapabilityClient(this.context).addListener(this, CAPABILITY_HAS_FVM_WATCH_CAPABILITY);
        Wearable.getCapabilityClient(this.context).addListener(this, CAPABILITY_GLIDE_WEAR_APP_VISIBLE);
        // Both queries use FILTER_REACHABLE and finish asynchronously, so isConnected stays false
        // until a result arrives.
        Wearable.getCapabilityClient(this.context).getCapability(CAPABILITY_HAS_FVM_WATCH_CAPABILITY, CapabilityClient.FILTER_REACHABLE).addOnCompleteListener(new OnCompleteListener(){
            @Override
            public void onComplete(@NonNull Task task) {
                if(task.isSuccessful()) {
                    CapabilityInfo capabilityInfo = (CapabilityInfo) task.getResult();
                    handleCapability(capabilityInfo);
                } else {
                    Log.w("WearWatchManager","Failed getting CAPABILITY_HAS_FVM_WATCH_CAPABILITY capability");
                }
            }
        });

        Wearable.getCapabilityClient(this.context).getCapability(CAPABILITY_GLIDE_WEAR_APP_VISIBLE, CapabilityClient.FILTER_REACHABLE).addOnCompleteListener(new OnCompleteListener(){
            @Override
            public void onComplete(@NonNull Task task) {
                if(task.isSuccessful()) {
                    CapabilityInfo capabilityInfo = (CapabilityInfo) task.getResult();
                    handleCapability(capabilityInfo);
                } else {
                    Log.w("WearWatchManager","Failed getting CAPABILITY_GLIDE_WEAR_APP_VISIBLE capabilities");
                }
            }
        });
    }

    public boolean isConnected() {
        return wearableNode != null;
    }

    public boolean isWearAppReady() {
        return isConnected() && isWearAppVisible;
    }

    @Nullable
    public Task<Integer> sendMessage(String path, @Nullable byte[] data, OnCompleteListener<Integer> onCompleteListener) {
        if(!isConnected())
            return null;

        // The message goes to the chosen node's id; the listener is optional, and the task is
        // returned so callers can chain on it.
        Task<Integer> task = Wearable.getMessageClient(context).sendMessage(wearableNode.getId(), path, data);
        if(onCompleteListener != null)
            task.addOnCompleteListener(onCompleteListener);
        return task;
    }

    @Override
    public void onCapabilityChanged(@NonNull CapabilityInfo capabilityInfo) {
        handleCapability(capabilityInfo);
    }

    @Override
    public void onHandheldEvent(int i, int i1) {

    }

    @Override
    public void onReadyForPlayer() {

    }

    @Override
    public void onCriticalError(byte b) {
        // The error byte is cast to int only for logging; critical and ordinary errors are handled
        // the same way.
        Log.w("WearWatchManager", "IMFAWManagerListener.onCriticalError() , error =  " + (int)b);
        GlideApplication.handleWearError();
    }

    @Override
    public void onError(byte b) {
        Log.w("WearWatchManager", "IMFAWManagerListener.onError() , error =  " + (int)b);
        GlideApplication.handleWearError();
    }

    @Override
    public void onEOS() {

    }
}
