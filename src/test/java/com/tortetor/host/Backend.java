package com.tortetor.host;

import static com.tortetor.host.Device.await;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.backend.BackendServer;
import com.tortetor.utils.TorteTor;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.network.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The backend replacement for one test (a JUnit rule): started on a free port of this machine with
 * the app's base URL pointed at it, stopped after the test.
 */
public final class Backend extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start(TorteTor.validationSalt);
        TorteTor.baseUrl = server.getBaseUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Another server on this machine, started, that answers every request with this status and body. */
    public static HttpServer serve(int status, String text) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        return other;
    }

    /** Adds an account and logs it in through the backend as the login screen does; returns its id. */
    public String logIn(String email, String password, String name) throws Exception {
        String id = server.addAccount(email, password, name);
        logIn(email, password);
        return id;
    }

    /** Logs in an account that the backend has (the session before ends here). */
    public void logIn(String email, String password) throws Exception {
        TorteTor.logoutWithError();
        JSONObject credentials = new JSONObject().put("username", email).put("password", password);
        TorteTor.postRequest("/auth", credentials, null, RuntimeEnvironment.getApplication(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                LoginActivity.sessionHandler.handleLoginResponse(json, new LoginActivity.SessionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
            }
        });
        await("logged in", TorteTor::isLoggedIn);
    }

    /** A business page for each plot of the app's map (assets/plots.txt: id|latitude|longitude), named "Plot <id>". */
    public void putPlots() throws Exception {
        String plots = TorteTor.readStream(RuntimeEnvironment.getApplication().getAssets().open("plots.txt"));
        for (String line : plots.trim().split("\n")) {
            String[] plot = line.split("\\|");
            server.putPage(new JSONObject().put("page_id", plot[0]).put("name", "Plot " + plot[0]).put("type", "business")
                    .put("formatted_address", plot[1] + ", " + plot[2]).put("latitude", plot[1]).put("longitude", plot[2]), null);
        }
    }
}
