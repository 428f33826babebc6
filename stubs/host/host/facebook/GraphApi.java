// Stands in for Facebook's Graph API host (graph.facebook.com), which cannot be had here. Installed
// as this JVM's https URL handler (once per JVM): a request to graph.facebook.com is answered in
// the process, with the profile JSON last given for .../me and {} for any other path; https to
// any other host fails, as it does on this machine. It answers in the process, not on a socket,
// because under Robolectric the SDK's connections are the JDK's, which refuse its chunked GETs.
package host.facebook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public final class GraphApi extends URLStreamHandler {
    private static GraphApi installed;

    private volatile String me = "{}";

    /** Installs the stand-in if it is not yet, and has .../me answer with profileJson. */
    public static synchronized void answerMe(String profileJson) {
        if (installed == null) {
            installed = new GraphApi();
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? installed : null);
        }
        installed.me = profileJson;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().equals("graph.facebook.com")) throw new UnknownHostException(url.getHost());
        byte[] body = (url.getPath().endsWith("/me") ? me : "{}").getBytes(StandardCharsets.UTF_8);
        return new HttpsURLConnection(url) {
            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public Certificate[] getServerCertificates() {
                return null;
            }
        };
    }
}
