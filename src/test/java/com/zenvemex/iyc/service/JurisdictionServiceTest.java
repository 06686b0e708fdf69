/*
 * Runs each JurisdictionService call against a local Open010Server and checks what it left behind,
 * reading it back through the entity classes' static queries and SharedPreferencesHelper. Every
 * test that needs data starts the server and then loads the jurisdiction, in that order, before
 * calling the service. TestSupport.call hands a completion handler to a call and gives its success
 * flag. The helpers failure and answers cover calls that must fail: failure gives the error object
 * of the first answer, and answers counts the handler's answers at the moment the first one is
 * seen.
 */
package com.zenvemex.iyc.service;

import android.app.Activity;

import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Coordinate;
import com.zenvemex.iyc.model.database.entity.Jurisdiction;
import com.zenvemex.iyc.model.database.entity.OriginDevice;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;
import com.zenvemex.iyc.model.database.entity.TypologyNode;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import open010.Open010Server;

import static com.zenvemex.iyc.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The data layer: each JurisdictionService call against the stand-in server, and what it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class JurisdictionServiceTest {

    @Test
    public void jurisdictionServicesZoneAndMetadataAreStored() throws Exception {
        // The server must be running before the jurisdiction is loaded; errorsReachTheHandler
        // shows the calls made before either step.
        TestSupport.startServer();
        TestSupport.loadJurisdiction();

        Jurisdiction jurisdiction = ApplicationController.getCurrentJurisdiction();
        assertEquals("#1E88E5", jurisdiction.getColor_button());
        // The centre's longitude, -3.7038, is the same as that of the perimeter point with order 1
        // checked below.
        assertEquals(-3.7038, jurisdiction.getCenterLatLng().longitude, 1e-9);
        assertTrue(jurisdiction.getModule_news() && jurisdiction.getModule_alerts());
        // Only the point whose coordinate_order is 1 is checked; if the perimeter had no such
        // point, the loop would assert nothing.
        for (Coordinate point : jurisdiction.getGeo_perimeter()) {
            if (point.getCoordinate_order() == 1) {
                assertEquals(40.4718, point.getLatitude(), 1e-9);
                assertEquals(-3.7038, point.getLongitude(), 1e-9);
            }
        }
        assertEquals(5, TypologyNode.selectTypologyNodes(jurisdiction).size());
        // The Android origin device is looked up by the jurisdiction id "demo-city", the same id
        // the pushes in the notification tests carry.
        assertEquals("od-android", OriginDevice.selectAndroidOriginDevice("demo-city").getId());
        Service pothole = Service.getService("svc-pothole");
        assertEquals("svc-street", pothole.getService_group());
        assertEquals("typ-incidents", pothole.getTypologyId());
        assertTrue(pothole.getHas_metadata());
        assertFalse(Service.getService("svc-suggestion").isPublic_requests());

        // The two floats are passed longitude first (-3.70), then latitude (40.42), which is the
        // point the request template below also uses.
        assertTrue(call(handler -> JurisdictionService.loadServicesWithZone(jurisdiction, -3.70f, 40.42f, "typ-incidents", handler)));
        // A null parent gives the top-level groups, and a group id gives its members; comparing
        // the strings also checks their order, streetlight before pothole.
        assertEquals("[svc-street]", ids(Service.getServicesForZone(null)));
        assertEquals("[svc-streetlight, svc-pothole]", ids(Service.getServicesForZone("svc-street")));

        assertTrue(call(handler -> JurisdictionService.loadServiceMetadata(pothole, handler)));
        List<String> codes = new ArrayList<>();
        for (ServiceMetadata metadata : pothole.getServiceMetadatas()) {
            // Each metadata becomes "code:datatype", with "!" added when required; for example, a
            // required number field named depth gives "depth:number!".
            codes.add(metadata.getCode() + ":" + metadata.getDatatype() + (metadata.isRequired() ? "!" : ""));
        }
        assertEquals("[depth:number!, lane:string, details:text, seen_on:datetime, danger:singlevaluelist!, affects:multivaluelist]", codes.toString());
        List<String> keys = new ArrayList<>();
        // Index 4 is the danger entry, the single-value list, so this depends on the metadata
        // keeping the order shown above.
        for (ServiceMetadataValue value : pothole.getServiceMetadatas().get(4).getServiceMetadataValues()) {
            keys.add(value.getKey());
        }
        assertEquals("[low, medium, high]", keys.toString());

        // An empty list removes the jurisdiction's services.
        Service.loadBulkData(new ArrayList<>(), jurisdiction);
        // After the bulk load of an empty list, the lookup by id finds nothing and gives null.
        assertNull(Service.getService("svc-pothole"));
    }

    @Test
    public void requestsPagesSetThePageCounterAndLastPageFlag() throws Exception {
        TestSupport.startServer();
        TestSupport.loadJurisdiction();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The first load is made with all zeros and leaves 2 in the page counter, with the list
        // not yet at its last page.
        assertTrue(call(handler -> JurisdictionService.loadRequests(activity, 0, 0, 0, handler)));
        assertEquals(2, SharedPreferencesHelper.getPage(activity));
        assertFalse(SharedPreferencesHelper.isRequestsListLastPage(activity));
        List<Request> requests = Request.getRequestsForCurrentJurisdiction();
        // The stored order is not token order, so index 1 below is tkn-1001.
        assertEquals("[tkn-1002, tkn-1001, tkn-1003]", tokens(requests));
        Request request = requests.get(1);
        assertEquals("Deep pothole in the right lane", request.getRequest_description());
        assertEquals("tn-inc-progress", request.getStatus());
        assertEquals(3, request.getSupporting_count());
        assertEquals(40.4155, request.getLocation_lat(), 1e-9);

        // A second load, with 1 and the coordinates 40.4153, -3.7102 in place of the zeros, leaves
        // the counter at 2 but marks the last page.
        assertTrue(call(handler -> JurisdictionService.loadRequests(activity, 1, 40.4153, -3.7102, handler)));
        assertEquals(2, SharedPreferencesHelper.getPage(activity));
        assertTrue(SharedPreferencesHelper.isRequestsListLastPage(activity));
    }

    @Test
    public void ownAndFollowedRequestsFollowTheSignedInUser() throws Exception {
        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(call(handler -> JurisdictionService.loadRequests(activity, 0, 0, 0, handler)));
        // Jane follows two requests and files one of her own, so her own list holds one request
        // and her followed list holds two.
        TestSupport.signIn("jane");
        assertTrue(call(handler -> JurisdictionService.sendRequestFollow(Request.getRequestWithToken("tkn-1002"), handler)));
        assertTrue(call(handler -> JurisdictionService.sendRequestFollow(Request.getRequestWithToken("tkn-1003"), handler)));
        RequestTemplate template = template("svc-streetlight", "Lamp flickering");
        assertTrue(call(handler -> JurisdictionService.sendRequest(template, handler)));

        // The template's token is read only after sendRequest has finished, since the expected
        // list is built from it.
        assertTrue(call(JurisdictionService::loadMyRequests));
        // The condition "1 = 1" holds for every row, so the query applies no extra filter.
        assertEquals("[" + template.getToken() + "]", tokens(Request.getMyRequests("1 = 1")));
        assertTrue(call(JurisdictionService::loadFollowingRequests));
        assertEquals(2, Request.getFollowingRequests("1 = 1").size());

        // Once bob is signed in and both lists are reloaded, jane's own request and tkn-1002,
        // which only jane follows, are gone from the store; tkn-1003 stays with a following count
        // of 2, for jane and bob.
        TestSupport.signIn("bob");
        assertTrue(call(handler -> JurisdictionService.sendRequestFollow(Request.getRequestWithToken("tkn-1003"), handler)));
        assertTrue(call(JurisdictionService::loadMyRequests));
        assertNull(Request.getRequestWithToken(template.getToken()));
        assertTrue(call(JurisdictionService::loadFollowingRequests));
        assertEquals("[tkn-1003]", tokens(Request.getFollowingRequests("1 = 1")));
        assertNull(Request.getRequestWithToken("tkn-1002"));
        assertEquals(2, Request.getRequestWithToken("tkn-1003").getFollowing_count());
    }

    @Test
    public void detailsAreStoredForAnAnonymousViewer() throws Exception {
        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(call(handler -> JurisdictionService.loadRequests(activity, 0, 0, 0, handler)));
        Request request = Request.getRequestWithToken("tkn-1001");

        assertTrue(call(handler -> JurisdictionService.loadRequestDetails(request, handler)));
        assertEquals("A crew is on its way", Request.getRequestWithToken("tkn-1001").getStatus_notes());
        // The media URL is built on the running server's own address, so it is compared against
        // server.getUrl() rather than a fixed host.
        assertEquals(server.getUrl() + "/files/photo-1001.png", request.getRequestMedia().get(0).getMedia_url());
    }

    @Test
    public void errorsReachTheHandler() throws Exception {
        // The server is not started yet and no jurisdiction is loaded, so each of these calls must
        // report failure; two of them take an empty Request.
        assertFalse(call(JurisdictionService::loadMyRequests));
        assertFalse(call(handler -> JurisdictionService.loadRequestComments(new Request(), handler)));
        assertFalse(call(handler -> JurisdictionService.sendRequestReiteration(new Request(), handler)));

        Open010Server server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(call(handler -> JurisdictionService.loadRequests(activity, 0, 0, 0, handler)));
        Request request = Request.getRequestWithToken("tkn-1002");
        // The first complaint succeeds and a second one fails with the error
        // "already_complaining"; a third one must still reach its handler exactly once.
        assertTrue(call(handler -> JurisdictionService.sendRequestComplaint(request, handler)));
        assertEquals("already_complaining", failure(handler -> JurisdictionService.sendRequestComplaint(request, handler)).error);
        assertEquals(1, answers(handler -> JurisdictionService.sendRequestComplaint(request, handler)));
        // A repeated reiteration is only checked for a single answer, not for success or failure.
        assertTrue(call(handler -> JurisdictionService.sendRequestReiteration(request, handler)));
        assertEquals(1, answers(handler -> JurisdictionService.sendRequestReiteration(request, handler)));

        // While the server is out of service, loadServices fails with code 503, and each call
        // below must answer its handler once.
        server.setOutOfService(true);
        assertEquals(503, failure(handler -> JurisdictionService.loadServices(ApplicationController.getCurrentJurisdiction(), handler)).code);
        assertEquals(1, answers(handler -> JurisdictionService.loadJurisdictionDetails(ApplicationController.getCurrentJurisdiction(), handler)));
        assertEquals(1, answers(handler -> JurisdictionService.loadServices(ApplicationController.getCurrentJurisdiction(), handler)));
        assertEquals(1, answers(handler -> JurisdictionService.loadServiceMetadata(Service.getService("svc-pothole"), handler)));
        assertEquals(1, answers(handler -> JurisdictionService.loadRequests(activity, 0, 0, 0, handler)));
        assertEquals(1, answers(JurisdictionService::loadFollowingRequests));
        assertEquals(1, answers(JurisdictionService::loadMyRequests));
        assertEquals(1, answers(handler -> JurisdictionService.sendRequestFollow(request, handler)));
        assertEquals(1, answers(handler -> JurisdictionService.sendRequestComment(request, "Still there", handler)));
        assertEquals(1, answers(handler -> JurisdictionService.loadRequestDetails(request, handler)));
        assertEquals(1, answers(handler -> JurisdictionService.loadRequestComments(request, handler)));
        assertEquals(1, answers(handler -> JurisdictionService.sendRequest(template("svc-streetlight", "Lamp flickering"), handler)));
        assertEquals(1, answers(JurisdictionService::loadNewsCategories));
        assertEquals(1, answers(JurisdictionService::loadAlerts));

        // With the server stopped, the failure carries no error object, and the jurisdiction
        // already in memory keeps its name.
        server.stop();
        assertNull(failure(handler -> JurisdictionService.loadJurisdictionDetails(ApplicationController.getCurrentJurisdiction(), handler)));
        assertEquals("Demo City", ApplicationController.getCurrentJurisdiction().getName());
    }

    /**
     * Waits for the first answer of a call that must fail; gives its error object.
     */
    private static GsonOpen010Error failure(Consumer<ServiceUtils.CompletionHandlerWithError> serviceCall) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // compareAndSet keeps only the first answer, stored as the pair {success, error}; any
        // later answer is ignored.
        serviceCall.accept((success, error) -> result.compareAndSet(null, new Object[]{success, error}));
        TestSupport.await(() -> result.get() != null);
        // The first element is cast to Boolean and must be false; the second is cast to
        // GsonOpen010Error and may be null.
        assertFalse((Boolean) result.get()[0]);
        return (GsonOpen010Error) result.get()[1];
    }

    /**
     * Waits for the first answer of a call; gives how many answers its handler had by then.
     */
    private static int answers(Consumer<ServiceUtils.CompletionHandlerWithError> serviceCall) {
        AtomicInteger answers = new AtomicInteger();
        // Every answer is counted, so a handler called twice before await returns gives 2 and
        // fails the caller's check for 1.
        serviceCall.accept((success, error) -> answers.incrementAndGet());
        // The count is read as soon as it passes 0, so a second answer that arrives after that
        // moment is not counted.
        TestSupport.await(() -> answers.get() > 0);
        return answers.get();
    }

    private static RequestTemplate template(String serviceId, String description) {
        // Only service, position, address and description are set; the token is left for
        // sendRequest to fill.
        RequestTemplate template = new RequestTemplate();
        template.setService_id(serviceId);
        template.setLocation_lat(40.42);
        template.setLocation_lng(-3.70);
        template.setAddress_string("Calle Mayor 1, Demo City");
        template.setRequest_description(description);
        return template;
    }

    /**
     * Gives the ids in List.toString form, such as "[svc-street]", so a comparison also checks
     * their order.
     */
    private static String ids(List<Service> services) {
        List<String> ids = new ArrayList<>();
        for (Service service : services) {
            ids.add(service.getService_id());
        }
        return ids.toString();
    }

    /**
     * Gives the tokens in List.toString form, so a comparison checks both the set of tokens and
     * their order.
     */
    private static String tokens(List<Request> requests) {
        List<String> tokens = new ArrayList<>();
        for (Request request : requests) {
            tokens.add(request.getToken());
        }
        return tokens.toString();
    }
}
