/*
 * Sends JSON by HTTP POST with an Authorization header built from the current user, and returns
 * the reply either as text or as a streaming Jackson parser. get_header_string supplies the header
 * for both post methods. Each post method builds the same request and runs it synchronously on the
 * client from optimus.defaultClient(), which blocks the calling thread. Errors inside either post
 * method are caught, so callers get an empty string or null rather than an exception.
 */
package ba.optimus.helpers;

import android.util.Base64;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CustomHttpClient {

    public CustomHttpClient(){

    }
    public static String get_header_string() {
        String auth_header = "";
        try {
            String content = "";
            if (optimus.getUser_2() != null)
                content = optimus.getUser_2().account_id + ":" + optimus.getUser_2().id + ":" + optimus.getUser_2().password;
            // The value is "account_id:id:password" of optimus.getUser_2() in Base64. NO_WRAP
            // keeps it on one line, because a header value may not contain line breaks.
            auth_header = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
        }catch (Exception e){

        }
        return auth_header;
    }


    public String post(String url_address,String json) throws IOException {
        String content = "";
        try   {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request request = new Request.Builder()
                    .url(url_address)
                    .post(body)
                    .header("Authorization",get_header_string())
                    .build();
            Response response = optimus.defaultClient().newCall(request).execute();
            content = response.body().string();
            // Closing the body releases the underlying connection.
            response.body().close();

        }catch (Exception e){ }
        return content;
    }
    public JsonParser postParser(String url_address, String json) throws IOException {
        JsonParser parser = null;
        try   {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            Request request = new Request.Builder()
                    .url(url_address)
                    .post(body)
                    .header("Authorization",get_header_string())
                    .build();
            Response response = optimus.defaultClient().newCall(request).execute();
            JsonFactory jfactory = new JsonFactory();
            // The body is read as the caller advances the parser, so the response stays open until
            // the caller has finished with it.
            parser = jfactory.createParser(response.body().charStream());
        }catch (Exception e){ }
        return parser;
    }
}
