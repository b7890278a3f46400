/*
 * Makes a blocking HTTP GET with OkHttp and returns the body parsed into an org.json JSONObject
 * through JsonUtils. A non-2xx status, an I/O error or an unparsable body all give null. Each call
 * builds its own client, which ignores any system proxy and retries on connection failure. Because
 * it blocks, it can't run on Android's main thread.
 */
package app.download.core.util;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;

import org.json.JSONObject;

public class JsonHttpRequest {
    public static JSONObject requestJson(String url, Map<String, String> headers) {
        Headers.Builder headersBuilder = new Headers.Builder();
        // A null map sends no headers. Headers.Builder.add keeps repeated names as separate
        // entries.
        if (headers != null)
            for (String key : headers.keySet())
                headersBuilder.add(key, headers.get(key));
        Request.Builder builder = new Request.Builder();

        builder.url(url);
        builder.headers(headersBuilder.build());
        Request request = builder.build();
        OkHttpClient.Builder clBuilder = new OkHttpClient.Builder();
        clBuilder.proxy(Proxy.NO_PROXY);
        clBuilder.retryOnConnectionFailure(true);
        OkHttpClient client = clBuilder.build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                return null;
            }
            // string() reads the whole body into memory and closes it.
            String json = response.body().string();
            return JsonUtils.parseJsonObject(json);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
