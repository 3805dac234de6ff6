/*
 * Tests SyncClient against a JSONClient that returns queued responses in order and records each
 * request's method and path, so no network is used. A 401 is expected to lead to one POST to the
 * token path and one retry of the original request. If the token answer has no session or the
 * retry gets another 401, queries return null and writes and deletes return false. Other failing
 * codes, and a 401 on register, raise SyncProtocolException.
 */
package com.zalnovik.taskscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnovik.taskscore.sync.JSONClient;
import com.zalnovik.taskscore.sync.JSONResponse;
import com.zalnovik.taskscore.sync.SyncClient;
import com.zalnovik.taskscore.sync.SyncProtocolException;
import com.zalnovik.taskscore.sync.User;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * SyncClient's answers to the server's codes, and its one retry after a 401.
 */
public class SyncClientTest extends AppTest {

    /** Answers each request with the next scripted response and records the paths. */
    static class ScriptedClient extends JSONClient {
        /**
         * Responses are taken from the front; with too few scripted, removeFirst throws
         * NoSuchElementException and the test fails.
         */
        final LinkedList<JSONResponse> answers = new LinkedList<JSONResponse>();
        final List<String> paths = new ArrayList<String>();

        /**
         * org.json accepts unquoted keys and single quotes, so the scripts can be written
         * compactly; returning this lets answers be chained.
         */
        ScriptedClient answer(int code, String json) throws Exception {
            answers.add(new JSONResponse(code, new JSONObject(json)));
            return this;
        }

        @Override
        public JSONResponse get(URL url, Map<String, String> cookies) {
            // Only the URL path is recorded, so the expected lists do not depend on the host.
            paths.add("GET " + url.getPath());
            return answers.removeFirst();
        }

        @Override
        public JSONResponse post(URL url, JSONObject data, Map<String, String> cookies) {
            paths.add("POST " + url.getPath());
            return answers.removeFirst();
        }
    }

    /**
     * A token response body with a user id and token, used as the answer to the re-login request.
     */
    static final String SESSION = "{userid: 'u1', token: 't1'}";

    /**
     * Credentials are stored so the client has something to log in with after a 401; "c1" is the
     * client id that ends the query path.
     */
    SyncClient sync(ScriptedClient client) {
        User user = new User(app);
        user.setCredentials("a@b.c", "secret");
        return new SyncClient(user, "c1", client);
    }

    @Test
    public void queryRetriesOnceAfterA401() throws Exception {
        ScriptedClient client = new ScriptedClient().answer(200, "{items: []}");
        assertEquals(0, sync(client).queryItems().getJSONArray("items").length());

        // 401, then a session, then success: the sequence of three requests recorded below, with
        // the new token stored so a fresh User reads "t1".
        client = new ScriptedClient().answer(401, "{}").answer(200, SESSION).answer(200, "{items: [{}]}");
        assertEquals(1, sync(client).queryItems().getJSONArray("items").length());
        assertEquals(Arrays.asList("GET /tasks/v0/query/c1", "POST /auth/token/", "GET /tasks/v0/query/c1"), client.paths);
        assertEquals("t1", new User(app).getToken());

        // The login answer has no session fields, so no retry happens and the query gives null.
        client = new ScriptedClient().answer(401, "{}").answer(200, "{}");
        assertNull(sync(client).queryItems());

        // A second 401 after logging in again gives null; no third attempt is scripted or
        // expected.
        client = new ScriptedClient().answer(401, "{}").answer(200, SESSION).answer(401, "{}");
        assertNull(sync(client).queryItems());
    }

    @Test
    public void writeRetriesOnceAfterA401() throws Exception {
        ScriptedClient client = new ScriptedClient().answer(200, "{}");
        assertTrue(sync(client).writeItems(new JSONArray(), 5));

        client = new ScriptedClient().answer(401, "{}").answer(200, SESSION).answer(200, "{}");
        assertTrue(sync(client).writeItems(new JSONArray(), 5));
        assertEquals(Arrays.asList("POST /tasks/v0/write", "POST /auth/token/", "POST /tasks/v0/write"), client.paths);

        // A failed re-login makes the write report false.
        client = new ScriptedClient().answer(401, "{}").answer(200, "{}");
        assertFalse(sync(client).writeItems(new JSONArray(), 5));
        // With only the 401 scripted, deleteItems is expected to return false.
        assertFalse(sync(new ScriptedClient().answer(401, "{}")).deleteItems(new JSONArray()));
    }

    @Test
    public void otherCodesThrow() throws Exception {
        // Each call must throw SyncProtocolException; reaching fail() means no exception was
        // raised.
        try {
            sync(new ScriptedClient().answer(500, "{}")).queryItems();
            fail();
        } catch (SyncProtocolException expected) {
        }
        try {
            sync(new ScriptedClient().answer(400, "{}")).writeItems(new JSONArray(), 1);
            fail();
        } catch (SyncProtocolException expected) {
        }
        try {
            // A 401 on register is expected to throw rather than trigger a re-login.
            sync(new ScriptedClient().answer(401, "{}")).register("a@b.c", "pw");
            fail();
        } catch (SyncProtocolException expected) {
        }
    }
}
