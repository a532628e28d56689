/*
 * Wraps one lazily created Volley request queue in a process-wide singleton that turns HXRequest
 * objects into Volley requests. Each enqueue method writes the request body into memory and builds
 * a typed, byte, string, form-POST or JSON Volley request. It applies the shared User-Agent and
 * retry policy, sends success to the callback, and sends failures through handleError, which
 * reduces a VolleyError to a code and a message. Typed and string requests can also be recorded in
 * an id-keyed list, so resendRequest can add them to the queue again until their resend count runs
 * out and finishRequest drops them. performSyncRequest blocks on a RequestFuture instead of using
 * callbacks.
 */
package com.galmetix.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core for requests to Web API.
 */
public class HXApiCore {

    private static final String TAG = "HXApiCore";

    /**
     * HTTP Methods
     */
    private static final String METHODS[] = {
            "GET", "POST", "PUT", "DELETE",
            "HEAD", "OPTIONS", "TRACE", "PATCH"
    };

    /**
     * Singleton instance lock.
     */
    private static final Object sLock = new Object();

    /**
     * Singleton instance.
     */
    private static volatile HXApiCore sExecutor = null;

    // the context.
    private static Context sContext = null;

    // The request wrapper list
    private final LinkedList<RequestWrapper> requestQueue = new LinkedList<>();

    // The request id generator.
    private final AtomicInteger requestIdGenerator = new AtomicInteger();

    // timeout
    private int timeout = 0;

    // User-Agent
    private String userAgent = null;

    /**
     * getVolleyRequestQueue creates this on first use from the stored application context, so
     * building the singleton does not yet create a Volley queue.
     */
    private RequestQueue mRequestQueue = null;


    // private constructor.
    private HXApiCore(final Context context, final NetConfig config) {
        // A null context fails at once, because the queue built later depends on sContext.
        if (context == null) {
            throw new RuntimeException("context must NOT be null");
        }
        // Only the application context is kept in the static field, so the singleton does not hold
        // on to a shorter-lived context it was given.
        HXApiCore.sContext = context.getApplicationContext();

        // An empty or missing User-Agent leaves the field null, and each request then receives
        // null through setUserAgent.
        if (config != null && !TextUtils.isEmpty(config.userAgent)) {
            this.userAgent = config.userAgent;
        }

        if (config != null) {
            // The config value is copied as given; zero or a negative value makes
            // configRetryPolicy fall back to 15000 ms.
            this.timeout = config.timeout;
        }
    }


    /**
     * Get the singleton instance.
     */
    public static HXApiCore getInstance(final Context context, final NetConfig config) {
        // This is double-checked locking: the volatile field lets callers skip the lock once the
        // instance is set, and the second check inside the lock stops two racing threads from each
        // constructing one.
        if (HXApiCore.sExecutor == null) {
            synchronized (HXApiCore.sLock) {
                if (HXApiCore.sExecutor == null) {
                    HXApiCore.sExecutor = new HXApiCore(context, config);
                }
            }
        }
        // Only the first call's context and config are used; every later call returns the same
        // instance and ignores its arguments.
        return HXApiCore.sExecutor;
    }


    /**
     * Maps a method name to its index in METHODS, whose order matches the Volley Request.Method
     * constants, and the match ignores case. For example, "patch" matches index 7, which is
     * Request.Method.PATCH. A null or unknown name matches nothing and yields GET.
     */
    private static int getMethod(final String method) {
        int methodValue = Request.Method.GET;
        int i = 0;
        for (final int len = HXApiCore.METHODS.length; i < len; i++) {
            if (HXApiCore.METHODS[i].equalsIgnoreCase(method)) {
                methodValue = i;
                break;
            }
        }
        return methodValue;
    }

    /**
     * Get the default request timeout in milliseconds.
     */
    public int getTimeout() {
        return this.timeout;
    }


    /**
     * Set the default request timeout in milliseconds.
     * Applies to requests enqueued afterwards.
     *
     * @param timeout the milliseconds
     */
    public void setTimeout(final int timeout) {
        // Zero and negative values are stored as 0, which configRetryPolicy reads as 15000 ms; for
        // example, setTimeout(-5) gives later requests a 15 s timeout.
        if (timeout > 0) {
            this.timeout = timeout;
        } else {
            this.timeout = 0;
        }
    }


    /**
     * Get the default request User-Agent.
     */
    public String getUserAgent() {
        return this.userAgent;
    }


    /**
     * Set the default request User-Agent.
     * Applies to requests enqueued afterwards.
     *
     * @param userAgent User-Agent
     */
    public void setUserAgent(final String userAgent) {
        // Null or empty values are stored as given, unlike the constructor, which skips an empty
        // User-Agent.
        this.userAgent = userAgent;
    }

    /**
     * Enqueue a typed HTTP request. The callback will run on main thread.
     *
     * @param request  the request object
     * @param clazz    the class to convert
     * @param callback the callback of a typed object
     * @param resend   need to resend.
     * @param <T>      the type of target class
     */
    @SuppressWarnings("unchecked")
    public <T> void enqueueTyped(final int requestId, final HXRequest request, final Class<T> clazz, final RequestCallback<T> callback,
                                 final HXRequestListener listener, boolean resend) {
        // requestId matters only when resend is true; it is the key that resendRequest and
        // finishRequest later look up.
        final String httpMethod = request.method();
        final String urlString = request.urlString();
        final Map<String, String> headers = request.headers();
        HXRequestBody requestBody = request.body();

        String contentType = null;
        byte[] bodyContent = null;
        if (requestBody != null) {
            // The body is written into memory before the request is built. If writeTo throws,
            // the caller is told of the failure and nothing is sent.
            contentType = requestBody.contentType().toString();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                bodyContent = outputStream.toByteArray();
            } catch (IOException e) {
                // With no network response attached, handleError reports this to the callback as
                // code 0 with the error's message.
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        // The caller's tag is copied onto the Volley request, and cancelRequest matches on it;
        // only an Integer tag equal to the id is cancelled by id.
        final Object tag = request.tag();
        final boolean cacheEnable = request.shouldCache();

        // GsonRequest converts the response into clazz. The anonymous listeners adapt Volley's two
        // listeners to the single RequestCallback: success is skipped when the callback is null,
        // while errors still go through handleError and are logged.
        final GsonRequest<T> gsonRequest = new GsonRequest<T>(HXApiCore.getMethod(httpMethod),
                urlString, clazz, headers, bodyContent, new Response.Listener<T>() {
            @Override
            public void onResponse(final T response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handleError(volleyError, callback);
            }
        });
        // Timeout and User-Agent are read from the singleton at this moment, so later calls to
        // setTimeout or setUserAgent leave this request unchanged.
        gsonRequest.setUserAgent(this.userAgent);
        gsonRequest.setContentType(contentType);
        gsonRequest.setShouldCache(cacheEnable);
        gsonRequest.setTag(tag);
        this.configRetryPolicy(gsonRequest, contentType);
        gsonRequest.setOnRequestListener(listener);

        // The wrapper is recorded before the request reaches Volley, so resendRequest can find it
        // even if the first attempt fails quickly; a requestId that is already listed keeps its
        // old wrapper.
        if (resend) {
            RequestWrapper requestWrapper = new RequestWrapper();
            requestWrapper.volleyRequest = gsonRequest;
            requestWrapper.requestId = requestId;
            this.addRequestToQueue(requestWrapper);
        }

        // Adding the request to the queue starts it asynchronously, and this method returns
        // without waiting for it.
        getVolleyRequestQueue().add(gsonRequest);
    }

    /**
     * Follows the same flow as enqueueTyped but delivers the raw response bytes through
     * ByteRequest, and never records the request for resending.
     */
    public void enqueueByte(final HXRequest request, final RequestCallback<byte[]> callback,
                            final HXRequestListener listener) {
        final String httpMethod = request.method();
        final String urlString = request.urlString();
        final Map<String, String> headers = request.headers();
        HXRequestBody requestBody = request.body();

        String contentType = null;
        byte[] bodyContent = null;
        if (requestBody != null) {
            contentType = requestBody.contentType().toString();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                bodyContent = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        final Object tag = request.tag();
        final boolean cacheEnable = request.shouldCache();

        final ByteRequest byteRequest = new ByteRequest(HXApiCore.getMethod(httpMethod), urlString, headers, bodyContent, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleError(volleyError, callback);
            }
        });
        byteRequest.setUserAgent(this.userAgent);
        byteRequest.setContentType(contentType);
        byteRequest.setShouldCache(cacheEnable);
        byteRequest.setTag(tag);
        this.configRetryPolicy(byteRequest, contentType);
        byteRequest.setOnRequestListener(listener);
        getVolleyRequestQueue().add(byteRequest);
    }

    /**
     * Delivers the response as a String through StringRequest; requestId and resend behave as in
     * enqueueTyped.
     */
    public void enqueueString(final int requestId, final HXRequest request, final RequestCallback<String> callback,
                              final HXRequestListener listener, boolean resend) {
        final String httpMethod = request.method();
        final String urlString = request.urlString();
        final Map<String, String> headers = request.headers();
        HXRequestBody requestBody = request.body();

        String contentType = null;
        byte[] bodyContent = null;
        if (requestBody != null) {
            contentType = requestBody.contentType().toString();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                bodyContent = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        final Object tag = request.tag();
        final boolean cacheEnable = request.shouldCache();

        final StringRequest strRequest = new StringRequest(HXApiCore.getMethod(httpMethod), urlString, headers, bodyContent,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handleError(volleyError, callback);
            }
        });
        strRequest.setUserAgent(this.userAgent);
        strRequest.setContentType(contentType);
        strRequest.setShouldCache(cacheEnable);
        strRequest.setTag(tag);
        this.configRetryPolicy(strRequest, contentType);
        strRequest.setOnRequestListener(listener);

        if (resend) {
            RequestWrapper requestWrapper = new RequestWrapper();
            requestWrapper.volleyRequest = strRequest;
            requestWrapper.requestId = requestId;
            this.addRequestToQueue(requestWrapper);
        }

        getVolleyRequestQueue().add(strRequest);
    }


    /**
     * Enqueue a simple form post request. The callback will run on main thread.
     *
     * @param request  the request object
     * @param callback the callback to receive the response result.
     */
    public void enqueueSimplePost(final HXRequest request, final RequestCallback<JSONObject> callback) {
        // Always sends POST whatever request.method() returns, with no headers and no User-Agent;
        // PostRequest turns the null header map into an empty one.
        final String urlString = request.urlString();
        final HXRequestBody requestBody = request.body();

        String contentType = null;
        byte[] bodyContent = null;
        if (requestBody != null) {
            contentType = requestBody.contentType().toString();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                bodyContent = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        final Object tag = request.tag();

        final PostRequest simpleRequest = new PostRequest(urlString, null, bodyContent, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handleError(volleyError, callback);
            }
        });
        simpleRequest.setContentType(contentType);
        // Caching is forced off here, whatever request.shouldCache() returns.
        simpleRequest.setShouldCache(false);
        simpleRequest.setTag(tag);
        this.configRetryPolicy(simpleRequest, contentType);

        getVolleyRequestQueue().add(simpleRequest);
    }


    /**
     * Enqueue a JSON HTTP request. The callback will run on main thread.
     *
     * @param request  the request object
     * @param callback the callback to receive the response result.
     */
    public void enqueueJsonRequest(final HXRequest request, final RequestCallback<JSONObject> callback) {
        // Request headers, the User-Agent and the body's own content type are not read here;
        // JsonObjectRequest serializes the parsed object itself.
        final String httpMethod = request.method();
        final String urlString = request.urlString();
        final HXRequestBody requestBody = request.body();

        // The body must be a UTF-8 JSON object; if it cannot be written or parsed, the caller is
        // told of the failure and nothing is sent.
        JSONObject jsonObject = null;
        // With no body, jsonObject stays null and JsonObjectRequest is built with no JSON payload.
        if (requestBody != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                byte[] bodyContent = outputStream.toByteArray();
                final String json = new String(bodyContent, Charset.forName("UTF-8"));
                jsonObject = new JSONObject(json);
            } catch (IOException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                handleError(new VolleyError(e), callback);
                return;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        final Object tag = request.tag();
        final boolean cacheEnable = request.shouldCache();

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(HXApiCore.getMethod(httpMethod), urlString, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                handleError(volleyError, callback);
            }
        });
        jsonObjectRequest.setShouldCache(cacheEnable);
        jsonObjectRequest.setTag(tag);
        this.configRetryPolicy(jsonObjectRequest, "application/json");

        getVolleyRequestQueue().add(jsonObjectRequest);
    }


    /**
     * Synchronously send a typed HTTP request. Caution: Don't call in UI thread.
     *
     * @param request the request object
     * @param clazz   the class to convert
     * @param <T>     the type of target class
     * @return a object converted from JSON automatically
     */
    @SuppressWarnings("unchecked")
    public <T> T performSyncRequest(final HXRequest request, final Class<T> clazz, long timeout) throws
            TimeoutException, InterruptedException, ExecutionException {
        // This must run off the main thread because future.get blocks. The timeout argument is in
        // seconds, while the retry policy below is in milliseconds: with timeout 10 and the
        // default 15000 ms policy, the wait can end in TimeoutException before Volley itself gives
        // up.
        final String httpMethod = request.method();
        final String urlString = request.urlString();
        final Map<String, String> headers = request.headers();
        HXRequestBody requestBody = request.body();

        String contentType = null;
        byte[] bodyContent = null;
        if (requestBody != null) {
            contentType = requestBody.contentType().toString();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                requestBody.writeTo(outputStream);
                bodyContent = outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                // A failure to write the body is thrown as ExecutionException, the same type
                // RequestFuture uses to carry Volley errors, so callers can handle both in one
                // catch.
                throw new ExecutionException(e);
            } finally {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        final Object tag = request.tag();
        final boolean cacheEnable = request.shouldCache();

        final RequestFuture<T> future = RequestFuture.newFuture();
        // The future acts as both the success listener and the error listener, so get returns the
        // parsed object or throws ExecutionException with the VolleyError as its cause.
        final GsonRequest<T> gsonRequest = new GsonRequest<T>(HXApiCore.getMethod(httpMethod), urlString, clazz, headers, bodyContent, future, future);
        gsonRequest.setUserAgent(this.userAgent);
        gsonRequest.setContentType(contentType);
        gsonRequest.setShouldCache(cacheEnable);
        gsonRequest.setTag(tag);
        this.configRetryPolicy(gsonRequest, contentType);
        final Request<T> output = getVolleyRequestQueue().add(gsonRequest);
        // Linking the queued request lets cancelling the future cancel the Volley request as well.
        future.setRequest(output);

        return future.get(timeout, TimeUnit.SECONDS);
    }


    /**
     * Set the default the retry policy of the request.
     */
    private void configRetryPolicy(final Request request, final String contentType) {
        // Each request gets a single attempt, with zero retries and a backoff multiplier of 1; the
        // socket timeout is this.timeout in ms when positive, otherwise 15000 ms.
        if (this.timeout > 0) {
            request.setRetryPolicy(new DefaultRetryPolicy(this.timeout, 0, 1f));
        } else {
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        }
    }


    /**
     * Convert a request error to a API error and invoke the callback.
     *
     * @param volleyError response error
     * @param callback    callback to be invoked.
     * @param <T>         the type of target class
     */
    private <T> void handleError(final VolleyError volleyError, final RequestCallback<T> callback) {
        // Every error is logged, even when there is no callback to tell.
        Log.d(HXApiCore.TAG, "VolleyError: ", volleyError);
        if (callback != null) {
            int errorCode = 0;
            String errorMessage = null;
            // The branches are checked in order, so a response with a status code wins: a 404, for
            // example, gives code 404. A ParseError without a response gets 200, and a timeout
            // gives 0 with the fixed text TimeoutError. Anything else gives 0 with the error's
            // message, which may be null.
            if (volleyError.networkResponse != null) {
                errorCode = volleyError.networkResponse.statusCode;
                errorMessage = volleyError.getMessage();
            } else if (volleyError instanceof ParseError) {
                errorCode = 200;
                errorMessage = volleyError.getMessage();

            } else if (volleyError instanceof TimeoutError) {
                errorMessage = "TimeoutError";
            } else {
                errorMessage = volleyError.getMessage();
            }
            callback.onFailed(errorCode, errorMessage);
        }

    }


    /**
     * Generate the internal request id.
     */
    public int generateRequestId() {
        // The first call returns 1 and each call across threads adds one; past Integer.MAX_VALUE
        // the counter wraps to negative ids, which cancelRequest rejects.
        return this.requestIdGenerator.incrementAndGet();
    }


    /**
     * Get waiting request by ID from request queue.
     */
    private RequestWrapper getRequestFromQueue(int requestId) {
        // Scans the list in order and returns the first wrapper with a matching id, or null. It
        // takes no lock itself, so each of its callers holds the requestQueue lock around it.
        RequestWrapper result = null;
        for (RequestWrapper request : requestQueue) {
            if (request != null && request.requestId == requestId) {
                result = request;
                break;
            }
        }
        return result;
    }


    /**
     * Add a request to waiting queue.
     *
     * @param requestWrapper requestWrapper
     */
    private void addRequestToQueue(RequestWrapper requestWrapper) {
        // Locking on the list itself serializes concurrent enqueue, finish and resend lookups; a
        // null wrapper or a duplicate id is dropped without notice, and the first wrapper stays.
        synchronized (requestQueue) {
            if (requestWrapper != null) {
                RequestWrapper exist = getRequestFromQueue(requestWrapper.requestId);
                if (exist == null) {
                    this.requestQueue.add(requestWrapper);
                }
            }
        }
    }


    /**
     * Request established completely.
     *
     * @param requestId request ID
     */
    public void finishRequest(int requestId) {
        // Removes the wrapper and clears its references so the Volley request and listener are no
        // longer held; an unknown id does nothing.
        synchronized (requestQueue) {
            RequestWrapper request = getRequestFromQueue(requestId);
            if (request != null) {
                this.requestQueue.remove(request);
                request.request = null;
                request.listener = null;
                request.volleyRequest = null;
            }
        }
    }


    /**
     * Resend waiting request by ID in queue.
     *
     * @param requestId the request ID
     * @param loop      whether resend many times.
     * @return TRUE if resend success, VICE verse;
     */
    public boolean resendRequest(int requestId, boolean loop) {
        // A wrapper starts with resendCount 1, so a plain resend adds it once, drops the count to
        // 0 and finishes it; a second call then finds nothing and returns false. The first call
        // with loop true raises the count to 10, and setLoop stops later loop calls from refilling
        // it, which allows ten resends.
        boolean successful = true;
        RequestWrapper requestWrapper = null;
        synchronized (requestQueue) {
            requestWrapper = getRequestFromQueue(requestId);
        }
        if (requestWrapper != null) {
            if (loop && !requestWrapper.setLoop) {
                requestWrapper.setLoop = true;
                requestWrapper.resendCount = 10;
            }
            if (requestWrapper.resendCount > 0) {
                // Each resend uses a fixed 15000 ms policy with no retries, whatever timeout has
                // been configured.
                requestWrapper.volleyRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                        0, 1f));
                this.getVolleyRequestQueue().add(requestWrapper.volleyRequest);
                requestWrapper.resendCount--;
                if (requestWrapper.resendCount == 0) {
                    this.finishRequest(requestId);
                }
            } else {
                this.finishRequest(requestId);
                successful = false;
            }
        } else {
            successful = false;
        }

        return successful;
    }

    /**
     * Cancel all requests tagged with the given request ID.
     */
    public boolean cancelRequest(final int requestId) {
        // Any non-negative id counts as cancelled even when no queued request had that tag, while
        // negative ids do nothing and return false. The filter calls equals on an Integer, so a
        // request tagged with a Long or a String of the same number is not matched.
        boolean canceled = false;
        if (requestId >= 0) {
            final Integer tag = requestId;
            RequestQueue.RequestFilter requestFilter = new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(final Request<?> request) {
                    return tag.equals(request.getTag());
                }
            };
            getVolleyRequestQueue().cancelAll(requestFilter);
            canceled = true;
        }

        return canceled;
    }

    /**
     * The method is synchronized on the singleton, so concurrent first calls build only one Volley
     * queue, using a HurlStack and the stored application context.
     */
    private synchronized RequestQueue getVolleyRequestQueue() {
        if (mRequestQueue == null) {
            HurlStack stack = new HurlStack();
            mRequestQueue = Volley.newRequestQueue(sContext, stack);
        }
        return mRequestQueue;
    }
}
