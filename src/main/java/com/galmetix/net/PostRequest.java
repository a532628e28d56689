package com.galmetix.net;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple POST Request.
 */
public class PostRequest extends Request<JSONObject> {

    /**
     * Content-Type of the request body.
     */
    private String contentType = "";

    /**
     * Request headers
     */
    private final Map<String, String> mHeaders;

    /**
     * Response listener.
     */
    private final Response.Listener<JSONObject> mResponseListener;

    /**
     * Raw bytes to be used as the post body
     */
    private final byte[] mBody;


    /**
     * Creates a new request with the given method.
     *
     * @param url              URL to fetch the JSON at
     * @param body             POST body
     * @param responseListener Listener to receive the JSON response
     * @param errorListener    Error listener, or null to ignore errors
     */
    public PostRequest(String url, Map<String, String> headers, byte[] body, Response.Listener<JSONObject> responseListener,
                       Response.ErrorListener errorListener) {
        // The method is fixed to POST.
        super(Method.POST, url, errorListener);
        mResponseListener = responseListener;
        mBody = body;
        mHeaders = headers;
    }


    /**
     * Set the Content-Type of the request body.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers send no extra headers.
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }


    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        // Empty params keep Volley from building a form body; getBody supplies the bytes.
        return Collections.emptyMap();
    }


    @Override
    public String getBodyContentType() {
        // A null or empty content type falls back to Volley's default form content type.
        return !TextUtils.isEmpty(contentType) ? contentType : super.getBodyContentType();
    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null body is sent as zero bytes.
        return mBody != null ? mBody : new byte[]{};
    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or the parser's default when absent.
            // Only a JSON object parses; an array or other text becomes a ParseError.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }


    @Override
    protected void deliverResponse(JSONObject jsonObject) {
        // responseListener must not be null; it is called without a check.
        mResponseListener.onResponse(jsonObject);
    }
}
