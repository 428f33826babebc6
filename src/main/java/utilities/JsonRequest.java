package utilities;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import dk.rallara.R;

/**
 * A JSON POST to the web API at R.string.api_base_url followed by the endpoint, for example
 * "GetRelease". It blocks, so callers run it off the main thread. The reply comes back as a
 * JSONObject, or null when the request or the reply fails.
 */
public class JsonRequest {

    private final Context mContext;

    private final String mEndpoint;

    public JsonRequest(Context context, String endpoint) {
        mContext = context;
        mEndpoint = endpoint;
    }

    /**
     * A null json posts an empty object.
     */
    public JSONObject Post(JSONObject json) {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(mContext.getString(R.string.api_base_url) + mEndpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);

            final OutputStream out = connection.getOutputStream();
            out.write((json == null ? "{}" : json.toString()).getBytes("UTF-8"));
            out.close();

            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            final StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line);
            }
            reader.close();

            return new JSONObject(reply.toString());
        } catch (Exception e) {
            Log.e("JsonRequest", mEndpoint + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
