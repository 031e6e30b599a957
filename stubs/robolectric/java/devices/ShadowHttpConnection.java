// Stand-in for the phone's HTTP stack under the Facebook SDK (a device): Android's HttpURLConnection, which sends no body with a GET.
package devices;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The SDK opens every Graph connection in chunked streaming mode and sends GETs on it. Android's HttpURLConnection
 * (OkHttp) then sends the GET without a body; the JVM's, which Robolectric hands out, turns reading the reply into a
 * write and fails ("cannot write to a URLConnection if doOutput=false"). So the SDK's connections are opened as it
 * opens them (User-Agent, Accept-Language) but without streaming mode: a POST's body goes out whole instead of in
 * chunks, a GET goes out as Android sends it.
 */
@Implements(GraphRequest.class)
public class ShadowHttpConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            Method userAgent = GraphRequest.class.getDeclaredMethod("getUserAgent");
            userAgent.setAccessible(true);
            connection.setRequestProperty("User-Agent", (String) userAgent.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
