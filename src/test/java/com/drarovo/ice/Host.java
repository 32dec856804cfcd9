package com.drarovo.ice;

import android.os.Looper;

import com.drarovo.ice.network.ApiService;
import com.drarovo.ice.network.RequestHelper;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: the backend stand-in on a free loopback port, and
 * Retrofit's callbacks on the main looper as on a phone (Retrofit looks for Dalvik by java.vm.name).
 */
public final class Host {

    private static BackendServer backend;

    private Host() {
    }

    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("ice.api.url", backend.baseUrl());
            System.setProperty("java.vm.name", "Dalvik");
        }
        return backend;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds or 10 s pass;
     * answers come from OkHttp's threads.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Every request of the app is answered with a 502 page that is not JSON, as a broken gateway would. */
    public static void badGateway() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new okhttp3.Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(502).message("Bad Gateway")
                .body(ResponseBody.create(MediaType.get("text/html"), "<html>Bad Gateway</html>")).build()).build();
        serve(new Retrofit.Builder().baseUrl(backend().baseUrl()).client(client));
    }

    /** Every request of the app goes to a port where no server listens. */
    public static void unreachable() throws Exception {
        serve(new Retrofit.Builder().baseUrl("http://127.0.0.1:1/"));
    }

    private static void serve(Retrofit.Builder retrofit) throws Exception {
        Field service = RequestHelper.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, retrofit.addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class));
    }
}
