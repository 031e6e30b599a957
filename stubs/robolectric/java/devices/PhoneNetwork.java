// Stand-in for the phone's network connection (test scope): taking it away or giving it back as the phone does.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone's network. When it goes, ConnectivityManager reports no active network, its default network callbacks
 * hear onLost (WorkManager's network constraint follows them), CONNECTIVITY_ACTION goes to the receivers the app
 * registered, and the app's HTTP(S) connections fail to connect (the JVM's default ProxySelector sends them to a
 * closed port; the other phones, GlideClient, connect without a proxy). When it comes back, all of that is undone and
 * the callbacks hear onAvailable and the network's capabilities.
 */
public final class PhoneNetwork {
    private static NetworkInfo savedInfo;
    private static Network savedNetwork;
    /** The app whose phone has no network now (a new test's app starts with it). */
    private static volatile Context offline;
    private static InetSocketAddress closedPort;

    private PhoneNetwork() {
    }

    public static synchronized void set(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        installProxySelector();
        if (!connected) {
            if (cm.getActiveNetworkInfo() != null) {
                savedInfo = cm.getActiveNetworkInfo();
                savedNetwork = cm.getActiveNetwork();
            }
            offline = app;
            shadowOf(cm).setActiveNetworkInfo(null);
        } else if (savedInfo != null) {
            shadowOf(cm).setActiveNetworkInfo(savedInfo);
            offline = null;
        } else {
            return;
        }
        // Every registered callback is called at once on the calling thread, whatever request it
        // was registered with. Android delivers each one on its callback's handler, and only to
        // the callbacks whose request matches the network.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (connected) {
                callback.onAvailable(savedNetwork);
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(savedNetwork);
                callback.onCapabilitiesChanged(savedNetwork,
                        capabilities != null ? capabilities : ShadowNetworkCapabilities.newInstance());
            } else {
                callback.onLost(savedNetwork);
            }
        }
        // Android 7 and later send CONNECTIVITY_ACTION only to the receivers registered at run time, not to the
        // manifest's (which Robolectric registers too)
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Set<String> manifestReceivers = new HashSet<>();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            manifestReceivers.add(info.activityInfo.name);
        }
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction(intent.getAction())
                    && !manifestReceivers.contains(registered.broadcastReceiver.getClass().getName())) {
                // onReceive is called directly on this thread instead of being queued to the main
                // looper. The intent carries no extras, whereas Android's CONNECTIVITY_ACTION
                // marks a lost connection with EXTRA_NO_CONNECTIVITY.
                registered.broadcastReceiver.onReceive(registered.context, intent);
            }
        }
    }

    private static void installProxySelector() {
        if (closedPort != null) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = new InetSocketAddress(socket.getInetAddress(), socket.getLocalPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String scheme = uri.getScheme();
                if (offline != null && offline == RuntimeEnvironment.getApplication() && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, closedPort));
                }
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
