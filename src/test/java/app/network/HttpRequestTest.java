/*
 * Runs HttpRequest and the TorteTor request helpers against the Backend rule's server and against
 * a bare HttpServer. Each answer is collected through a listener into an AtomicReference, which
 * await polls until it is set. Cases cover a login through the UI followed by an authorized GET
 * and its cached copy, a GET without a session, a posted error report, and a PATCH. They also
 * cover a 401 reached through the http proxy, and an error reply with no error field.
 */
package app.network;

import static com.tortetor.host.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tortetor.authentication.LoginActivity;
import com.tortetor.host.Backend;
import com.tortetor.utils.TorteTor;
import com.tortetor.vox.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Rule
    public final Backend backend = new Backend();

    /** A reply as a listener heard it. */
    static class Reply {
        final boolean success;
        final int code;
        final String message;
        final JSONObject json;

        Reply(boolean success, int code, String message, JSONObject json) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.json = json;
        }
    }

    static HttpRequest.ResponseListener into(AtomicReference<Reply> reply) {
        // Each callback replaces the reference, so a test sees the latest reply once await finds
        // it non-null.
        return new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                reply.set(new Reply(true, code, null, json));
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                reply.set(new Reply(false, code, message, json));
            }
        };
    }

    @Test
    public void loginThenTheNotificationsComeBackFromTheServer() throws Exception {
        // The account and its notification go straight into the server, and only the login runs
        // through the screen.
        String id = backend.server.addAccount("ann@example.com", "Secret-42", "Ann");
        backend.server.addNotification(id, new JSONObject().put("title", "New follower").put("type", "follow"));

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginEmailInput)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.loginPasswordInput)).setText("Secret-42");
        login.findViewById(R.id.loginButton).performClick();
        // The login screen finishes once the session is set, after which TorteTor reports the
        // logged-in account id.
        await(login::isFinishing);
        assertTrue(TorteTor.isLoggedIn());
        assertEquals(id, TorteTor.getAccountId());

        AtomicReference<Reply> reply = new AtomicReference<>();
        TorteTor.getRequest("/me/notifications/page/0", null, true, null, into(reply));
        await(() -> reply.get() != null);
        assertTrue(reply.get().success);
        // One notification was added, so count and unread are both 1.
        assertEquals(1, reply.get().json.getInt("count"));
        assertEquals(1, reply.get().json.getInt("unread"));
        assertEquals("New follower", reply.get().json.getJSONArray("notifications").getJSONObject(0).getString("title"));
        // A cached GET keeps the reply under its path.
        assertNotNull(TorteTor.getInstance().imageCache.getCachedJson("/me/notifications/page/0"));
    }

    @Test
    public void notificationsWithoutASessionAreRefused() throws Exception {
        AtomicReference<Reply> reply = new AtomicReference<>();
        TorteTor.getRequest("/me/notifications/page/0", null, false, null, into(reply));
        await(() -> reply.get() != null);
        // Without a session the server answers 401, and its NotLoggedIn error reaches onFailure as
        // the message.
        assertEquals(401, reply.get().code);
        assertEquals("NotLoggedIn", reply.get().message);
    }

    @Test
    public void anErrorReportIsKept() throws Exception {
        AtomicReference<Reply> reply = new AtomicReference<>();
        JSONObject report = new JSONObject().put("model", "Pixel Test").put("error", "CameraErrorAccess");
        TorteTor.postRequest("/error", report, null, null, into(reply));
        await(() -> reply.get() != null);
        assertTrue(reply.get().success);

        List<JSONObject> kept = backend.server.getErrorReports();
        assertEquals(1, kept.size());
        // The id returned in the reply is the one the server stored the report under.
        assertEquals(reply.get().json.getInt("id"), kept.get(0).getInt("id"));
        assertEquals("Pixel Test", kept.get(0).getString("model"));
        assertEquals("CameraErrorAccess", kept.get(0).getString("error"));
        // The report sent had no device field, yet the kept one must carry this device's id.
        assertEquals(TorteTor.getDeviceID(), kept.get(0).getString("device"));
    }

    @Test
    public void aPatchReachesTheBackendAsPatch() throws Exception {
        String id = backend.logIn("ann@example.com", "Secret-42", "Ann");
        String postId = backend.server.putPost(new JSONObject().put("text", "First"), id);
        AtomicReference<Reply> reply = new AtomicReference<>();
        JSONObject change = new JSONObject().put("text", "Edited");
        // Built directly with the method "PATCH", and the check is that the server applied the new
        // text.
        new HttpRequest(TorteTor.baseUrl, "/post/" + postId, "PATCH", change, null, false, null, into(reply)).execute();
        await(() -> reply.get() != null);
        assertTrue(reply.get().success);
        assertEquals("Edited", backend.server.getPost(postId, id).getString("text"));
    }

    @Test
    public void a401FromTheAppsHostWithNoActivityReachesTheListener() throws Exception {
        // The backend stands as the http proxy, so a host named as the app's test host reaches it.
        String proxyPort = System.getProperty("http.proxyPort");
        // The original proxy port is saved here and restored in finally, so later tests see the
        // property as it was.
        System.setProperty("http.proxyPort", String.valueOf(new URL(backend.server.getBaseUrl()).getPort()));
        try {
            AtomicReference<Reply> reply = new AtomicReference<>();
            // The request goes to the test host, which the proxy routes to the backend, and the
            // 401 must come back through the listener.
            new HttpRequest("http://test.example", "/me/notifications/page/0", "GET", null, null, false, null, into(reply)).execute();
            await(() -> reply.get() != null);
            assertEquals(401, reply.get().code);
            assertEquals("NotLoggedIn", reply.get().message);
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void anErrorReplyWithNoErrorFieldReachesTheListener() throws Exception {
        // A one-off server answers every request with 503 and a body that has a reason but no
        // error field.
        HttpServer server = Backend.serve(503, "{\"reason\":\"busy\"}");
        try {
            AtomicReference<Reply> reply = new AtomicReference<>();
            new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", "GET", null, null, into(reply)).execute();
            await(() -> reply.get() != null);
            assertEquals(503, reply.get().code);
            // The body's JSON still reaches onFailure even though it has no error field.
            assertEquals("busy", reply.get().json.getString("reason"));
        } finally {
            // Stopped in finally so that the port is released even if an assertion fails.
            server.stop(0);
        }
    }
}
