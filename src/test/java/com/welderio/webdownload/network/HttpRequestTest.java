/*
 * Checks that a request to a port with no listener reports status 404 and a null body to its
 * listener exactly once, echoing the request type and the url-encoded parameters.
 */
package com.welderio.webdownload.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.webdownload.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    @Test
    public void aFailedConnectionReports404ToTheListenerOnce() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves nothing listening on
        // it, so the connection fails.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> results = new ArrayList<>();
        HttpRequest request = new HttpRequest(3, null, (req, type, status, body, params) ->
                results.add(type + " " + status + " " + body + " " + params));
        request.setMethod("POST");
        request.addParam("type", 1);
        request.addParam("name", "a b&c");
        request.setUrl("http://127.0.0.1:" + port + "/webdownload/viewer");
        request.execute();
        assertTrue(Browser.idleUntil(() -> !results.isEmpty()));
        // The extra wait and idle give a second, unwanted callback time to show up before the list
        // is compared.
        Thread.sleep(200);
        Browser.idle();
        // Parameters keep their order, the space becomes + and & becomes %26; 3 is the type passed
        // to the constructor.
        assertEquals(List.of("3 404 null type=1&name=a+b%26c"), results);
    }
}
