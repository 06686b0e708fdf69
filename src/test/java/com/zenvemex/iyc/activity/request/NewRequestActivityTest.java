/*
 * Walks NewRequestActivity through a full report. It picks the typology from a list dialog, feeds
 * a place back as the map screen's result, and picks a service group and then the pothole service.
 * Picking the service makes six question views appear. The first test answers every question,
 * attaches a photo and sends. It checks the sent screen's id, the locally stored request, and the
 * JSON the server received, including the answers and the uploaded media. The second test sends
 * with a required answer or the description missing and expects a toast each time, with nothing
 * stored.
 */
package com.zenvemex.iyc.activity.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.TestSupport;
import com.zenvemex.iyc.model.database.entity.Request;
import com.zenvemex.iyc.model.database.entity.Typology;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import open010.Open010Server;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reporting a request through NewRequestActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NewRequestActivityTest {

    /**
     * The place returned as the map screen's result; its latitude is checked in the server's copy.
     */
    private static final LatLng PLACE = new LatLng(40.42, -3.70);

    private Open010Server server;
    private NewRequestActivity activity;
    private ViewGroup questions;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loadJurisdiction();
        activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        questions = activity.findViewById(R.id.newRequest_metadataLayout);
    }

    /**
     * Picks the item with that text in the latest list dialog, once it has been shown.
     */
    private void pick(String text) {
        // List dialogs may open after data loads, so the test polls until the latest dialog is
        // showing and contains the item.
        TestSupport.await(() -> itemIndex(ShadowAlertDialog.getLatestAlertDialog(), text) >= 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(itemIndex(dialog, text));
    }

    /**
     * Returns -1 when no dialog is showing. Typology items are compared by visible name and any
     * other item by String.valueOf.
     */
    private static int itemIndex(AlertDialog dialog, String text) {
        if (dialog == null || !dialog.isShowing()) {
            return -1;
        }
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            Object item = dialog.getListView().getAdapter().getItem(i);
            if (text.equals(item instanceof Typology ? ((Typology) item).getVisibleName() : String.valueOf(item))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Typology, place (the map's answer) and the pothole service under the street group, until
     * its questions show.
     */
    private void chooseTypologyPlaceAndService() {
        activity.findViewById(R.id.newRequest_typologyButton).performClick();
        pick("Incidents");
        activity.findViewById(R.id.newRequest_placeButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewRequestMapActivity.class.getName(), map.getComponent().getClassName());
        // Stands in for the map screen's answer by delivering RESULT_OK with the LatLng extra.
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra(NewRequestMapActivity.LATLNG, PLACE));
        activity.findViewById(R.id.newRequest_serviceButton).performClick();
        // The service is chosen in two dialogs: the group first, then the service within it.
        pick("Street and pavement");
        pick("Pothole");
        TestSupport.await(() -> questions.getChildCount() == 6);
    }

    private View question(int index) {
        return questions.getChildAt(index);
    }

    private void type(int index, String text) {
        ((EditText) question(index).findViewById(R.id.editTextEntry)).setText(text);
    }

    private void chooseDanger(int position) {
        ((Spinner) question(4).findViewById(R.id.spinnerEntry)).setSelection(position);
        // Runs the main looper so the spinner's selection listener records the choice before the
        // next step.
        shadowOf(getMainLooper()).idle();
    }

    private void describe(String text) {
        ((EditText) activity.findViewById(R.id.newRequest_descriptionEditText)).setText(text);
    }

    private void send() {
        activity.findViewById(R.id.newRequest_sendButton).performClick();
    }

    @Test
    public void reportedRequestReachesServerWithAnswersAndPhoto() throws Exception {
        chooseTypologyPlaceAndService();
        type(0, "12");
        type(1, "left");
        type(2, "Deep and wide");
        question(3).findViewById(R.id.editTextEntry).performClick();
        shadowOf(getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March and the answer is 2015-03-14.
        datePicker.updateDate(2015, 2, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Spinner position 2 is sent as "medium".
        chooseDanger(2);
        ViewGroup affects = question(5).findViewById(R.id.multivaluedContent);
        // Options 1 and 2 are sent as "bikes" and "pedestrians".
        affects.getChildAt(1).performClick();
        affects.getChildAt(2).performClick();
        describe("A deep pothole");

        activity.findViewById(R.id.newRequest_photoButton).performClick();
        Intent pickPhoto = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pickPhoto.getAction());
        File photo = File.createTempFile("photo", ".png", activity.getCacheDir());
        // The photo's bytes are an image fetched from the server's files and written to a temp
        // file, then returned as a GET_CONTENT result.
        Files.write(photo.toPath(), server.getFile(server.getUrl() + "/files/news-2.png"));
        shadowOf(activity).receiveResult(pickPhoto, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        send();
        // Sending is asynchronous; the activity finishes once the server accepts the request.
        TestSupport.await(activity::isFinishing);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewRequestSentActivity.class.getName(), sent.getComponent().getClassName());
        String id = sent.getStringExtra(NewRequestSentActivity.ID);
        List<Request> stored = Request.getRequests(Request.COLUMN_SERVICE_REQUEST_ID, id);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isMine());
        JsonObject request = server.getRequest(stored.get(0).getToken());
        assertEquals(id, request.get("service_request_id").getAsString());
        assertEquals("svc-pothole", request.get("service_id").getAsString());
        assertEquals("A deep pothole", request.get("description").getAsString());
        assertEquals(PLACE.latitude, request.get("lat").getAsDouble(), 1e-9);
        JsonObject answers = request.getAsJsonObject("attributes");
        assertEquals("12", answers.get("depth").getAsString());
        assertEquals("left", answers.get("lane").getAsString());
        assertEquals("Deep and wide", answers.get("details").getAsString());
        // Only the date and midnight part is checked, since the zone offset that follows depends
        // on the default time zone.
        assertTrue(answers.get("seen_on").getAsString().startsWith("2015-03-14T00:00:00"));
        assertEquals("medium", answers.get("danger").getAsString());
        assertEquals("[\"bikes\",\"pedestrians\"]", answers.get("affects").toString());
        assertEquals(1, request.getAsJsonArray("medias").size());
        String photoUrl = request.getAsJsonArray("medias").get(0).getAsJsonObject().get("media_url").getAsString();
        assertNotNull(server.getFile(photoUrl));
    }

    @Test
    public void missingDescriptionOrRequiredAnswerIsRefused() {
        chooseTypologyPlaceAndService();
        describe("A deep pothole");
        type(0, "12");
        // Danger, the spinner in question 4, is still unanswered, so the metadata error comes
        // first.
        send();
        assertEquals(activity.getString(R.string.new_request_error_metadata), ShadowToast.getTextOfLatestToast());

        chooseDanger(1);
        // A description holding only a space counts as missing.
        describe(" ");
        send();
        assertEquals(activity.getString(R.string.new_request_error_description), ShadowToast.getTextOfLatestToast());

        describe("A deep pothole");
        // Position 0 counts as no answer, so the metadata error returns.
        chooseDanger(0);
        send();
        assertEquals(activity.getString(R.string.new_request_error_metadata), ShadowToast.getTextOfLatestToast());

        // Drains pending work so a request sent by mistake would show up in the checks below.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, Request.getMyRequestCount());
    }
}
