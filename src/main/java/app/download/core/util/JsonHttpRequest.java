package app.download.core.util;

import f.b0;
import f.d0;
import f.f0;
import f.v;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;

import org.json.JSONObject;

public class JsonHttpRequest {
    public static JSONObject requestJson(String url, Map<String, String> headers) {
        v.a headersBuilder = new v.a();
        if (headers != null)
            for (String key : headers.keySet())
                headersBuilder.a(key, headers.get(key));
        d0.a builder = new d0.a();

        builder.g(url);
        builder.e(headersBuilder.b());
        d0 request = builder.a();
        b0.a clBuilder = new b0.a();
        clBuilder.F(Proxy.NO_PROXY);
        clBuilder.G(true);
        b0 client = clBuilder.a();
        f.f_2 call = client.u(request);
        try {
            f0 execute = call.i();
            if (!execute.D()) {
                return null;
            }
            f0 response = execute;
            String json = response.i().y();
            return JsonUtils.parseJsonObject(json);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
