/*
 * Builds a new request step by step in the static requestTemplate, which is replaced on every
 * onCreate. The user picks a typology and a place, and each pick clears any chosen service, since
 * the services offered depend on both. A service is then picked from the zone's list, possibly
 * through nested groups, and picking it loads its questions into answer slots and form rows.
 * send() validates the form, creates the request, then uploads its photo. Every server call
 * answers through a FirstAnswerHandler and shares onFailure, which turns a 401 into sign-in and
 * offers retry of the failed step for anything else.
 */
package com.zenvemex.iyc.activity.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenvemex.iyc.ApplicationController;
import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.LoginActivity;
import com.zenvemex.iyc.activity.base.BaseFragmentActivity;
import com.zenvemex.iyc.adapter.MetadataAdapter;
import com.zenvemex.iyc.adapter.TypologyAdapter;
import com.zenvemex.iyc.model.database.entity.Service;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.Typology;
import com.zenvemex.iyc.model.gson.GsonOpen010Error;
import com.zenvemex.iyc.service.JurisdictionService;
import com.zenvemex.iyc.service.ServiceUtils;
import com.zenvemex.iyc.util.LoadingDialog;
import com.zenvemex.iyc.util.RequestTemplate;
import com.zenvemex.iyc.util.RequestTemplateMedia;
import com.zenvemex.iyc.util.RequestTemplateMetadata;
import com.zenvemex.iyc.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Builds a new request in requestTemplate (typology, place, service, answers, description,
 * public flag, photo) and sends it with its photo.
 */
public class NewRequestActivity extends BaseFragmentActivity {

    /**
     * These request codes tell onActivityResult whether a place from the map or a photo from the
     * picker came back.
     */
    private static final int PICK_PLACE = 1;
    private static final int PICK_PHOTO = 2;

    /**
     * A fresh template is assigned in each onCreate, so a new form never inherits the answers of
     * an earlier one.
     */
    public static RequestTemplate requestTemplate;

    /**
     * The chosen service. It is null until one is picked and again after clearService, and send()
     * refuses to go on while it is null.
     */
    private Service service;
    private Button typologyButton;
    private Button placeButton;
    private Button serviceButton;
    private LinearLayout metadataLayout;
    private EditText descriptionEditText;
    private CheckBox publicCheckBox;
    private ImageView photoImageView;
    private LoadingDialog loadingDialog;

    /**
     * Keeps only the first answer of a JurisdictionService handler; one that throws is answered
     * again with (false, null).
     */
    private abstract static class FirstAnswerHandler implements ServiceUtils.CompletionHandlerWithError {
        /**
         * The flag belongs to one handler instance. Each server call in this class creates its own
         * handler, so every call keeps its own first answer.
         */
        private boolean answered;

        @Override
        public void call(boolean success, GsonOpen010Error error) {
            // Later calls on the same handler are dropped, so a step such as sendMedia cannot open
            // the sent screen or the error dialog twice.
            if (!answered) {
                answered = true;
                onAnswer(success, error);
            }
        }

        abstract void onAnswer(boolean success, GsonOpen010Error error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_request);
        requestTemplate = new RequestTemplate();
        loadingDialog = new LoadingDialog(this);

        typologyButton = (Button) findViewById(R.id.newRequest_typologyButton);
        placeButton = (Button) findViewById(R.id.newRequest_placeButton);
        serviceButton = (Button) findViewById(R.id.newRequest_serviceButton);
        metadataLayout = (LinearLayout) findViewById(R.id.newRequest_metadataLayout);
        descriptionEditText = (EditText) findViewById(R.id.newRequest_descriptionEditText);
        publicCheckBox = (CheckBox) findViewById(R.id.newRequest_publicCheckBox);
        photoImageView = (ImageView) findViewById(R.id.newRequest_photoImageView);

        typologyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTypology();
            }
        });

        placeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens on the chosen place, or on the jurisdiction's centre before one is
                // chosen.
                LatLng latLng = hasPlace() ? requestTemplate.getLatLng() : ApplicationController.getCurrentJurisdiction().getCenterLatLng();
                Intent intent = new Intent(NewRequestActivity.this, NewRequestMapActivity.class);
                // The map screen opens centred on this point and returns the chosen point under
                // the same LATLNG key, together with an ADDRESS.
                intent.putExtra(NewRequestMapActivity.LATLNG, latLng);
                startActivityForResult(intent, PICK_PLACE);
            }
        });

        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Services are looked up by typology and place, so both must be set before the
                // list can be loaded.
                if (requestTemplate.getTypology() == null) {
                    Utils.toast(NewRequestActivity.this, getString(R.string.new_request_error_typology)).show();
                } else if (!hasPlace()) {
                    Utils.toast(NewRequestActivity.this, getString(R.string.new_request_error_place)).show();
                } else {
                    loadServices();
                }
            }
        });

        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box is only visible after choosing a service that takes public requests, and
                // clearService hides it again.
                requestTemplate.setPublic(isChecked);
            }
        });

        findViewById(R.id.newRequest_photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any image type can be picked, but addPhoto always labels the photo image/jpeg.
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });

        findViewById(R.id.newRequest_sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so it does not outlive the window it belongs to.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no data, leaves the template untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PLACE) {
            Bundle extras = data.getExtras();
            Address address = extras.getParcelable(NewRequestMapActivity.ADDRESS);
            LatLng latLng = extras.getParcelable(NewRequestMapActivity.LATLNG);
            requestTemplate.setLocation_lat(latLng.latitude);
            requestTemplate.setLocation_lng(latLng.longitude);
            // When no address was found, the address string is null and the button shows the raw
            // coordinates, for example "40.4168, -3.7038".
            requestTemplate.setAddress_string(address != null ? address.getAddressLine(0) : null);
            placeButton.setText(address != null ? address.getAddressLine(0) : latLng.latitude + ", " + latLng.longitude);
            // The services offered depend on the place.
            clearService();
        } else if (requestCode == PICK_PHOTO) {
            try {
                addPhoto(data.getData());
            } catch (IOException e) {
                e.printStackTrace();
                Utils.toast(this, getString(R.string.new_request_error_photo)).show();
            }
        }
    }

    private boolean hasPlace() {
        // Both coordinates at -1 mean no place has been chosen. A point counts as chosen as soon
        // as either coordinate differs, so latitude -1 with a real longitude still passes.
        return requestTemplate.getLocation_lat() != -1d || requestTemplate.getLocation_lng() != -1d;
    }

    private void chooseTypology() {
        final List<Typology> typologies = Typology.selectTypologies(ApplicationController.getCurrentJurisdiction().getJurisdiction_id());
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_request_typology_title)
                .setAdapter(new TypologyAdapter(this, typologies), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Typology typology = typologies.get(which);
                        // Picking the typology that is already chosen keeps the current service
                        // and answers. This relies on Typology.equals.
                        if (!typology.equals(requestTemplate.getTypology())) {
                            requestTemplate.setTypology(typology);
                            typologyButton.setText(typology.getVisibleName());
                            // The services offered depend on the typology.
                            clearService();
                        }
                    }
                })
                .show();
    }

    private void clearService() {
        // Resets everything that depends on the service: the field, the template's service id, the
        // button label, the question rows, and the public box, which stays hidden until
        // selectService shows it.
        service = null;
        requestTemplate.setService_id(null);
        serviceButton.setText(R.string.new_request_service_button);
        metadataLayout.removeAllViews();
        publicCheckBox.setVisibility(View.GONE);
    }

    /**
     * Loads the services offered at the place for the typology, then lets the user choose one.
     */
    private void loadServices() {
        loadingDialog.showWithMessage(getString(R.string.new_request_loading_services));
        // The coordinates are narrowed to float and passed longitude first, then latitude.
        JurisdictionService.loadServicesWithZone(ApplicationController.getCurrentJurisdiction(),
                (float) requestTemplate.getLocation_lng(), (float) requestTemplate.getLocation_lat(),
                requestTemplate.getTypology().getId(), new FirstAnswerHandler() {
                    @Override
                    void onAnswer(boolean success, GsonOpen010Error error) {
                        if (success) {
                            loadingDialog.dismiss();
                            // Passing null asks for the services with no parent in the zone just
                            // loaded; chooseService passes a service id to get that service's
                            // children.
                            List<Service> services = Service.getServicesForZone(null);
                            // An empty zone only gets a toast; the loading dialog is already
                            // closed.
                            if (services.size() == 0) {
                                Utils.toast(NewRequestActivity.this, getString(R.string.new_request_error_no_services)).show();
                            } else {
                                chooseService(services, getString(R.string.new_request_service_title));
                            }
                        } else {
                            // Retry loads again with the template's current typology and place.
                            onFailure(error, new Runnable() {
                                @Override
                                public void run() {
                                    loadServices();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * A service that groups others opens the list of its children.
     */
    private void chooseService(final List<Service> services, String title) {
        // The names are built in the same order as the services, so the tapped index picks the
        // matching service.
        String[] names = new String[services.size()];
        for (int i = 0; i < services.size(); i++) {
            names[i] = services.get(i).getService_name();
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Service chosen = services.get(which);
                        List<Service> children = Service.getServicesForZone(chosen.getService_id());
                        // A service without children is selected. A group opens a new dialog
                        // titled with its own name, so nesting can go to any depth.
                        if (children.size() == 0) {
                            selectService(chosen);
                        } else {
                            chooseService(children, chosen.getService_name());
                        }
                    }
                })
                .show();
    }

    private void selectService(Service chosen) {
        // clearService runs first so the question rows and public box of any previous service are
        // reset before the new ones are set up.
        clearService();
        service = chosen;
        requestTemplate.setService_id(chosen.getService_id());
        serviceButton.setText(chosen.getService_name());
        // A service that allows public requests starts as public, with the box shown so the user
        // can turn it off. Any other service is forced private, and its box stays hidden.
        if (chosen.isPublic_requests()) {
            publicCheckBox.setChecked(true);
            publicCheckBox.setVisibility(View.VISIBLE);
        } else {
            requestTemplate.setPublic(false);
        }
        loadMetadata();
    }

    private void loadMetadata() {
        loadingDialog.showWithMessage(getString(R.string.new_request_loading_metadata));
        JurisdictionService.loadServiceMetadata(service, new FirstAnswerHandler() {
            @Override
            void onAnswer(boolean success, GsonOpen010Error error) {
                if (success) {
                    loadingDialog.dismiss();
                    showMetadata();
                } else {
                    onFailure(error, new Runnable() {
                        @Override
                        public void run() {
                            loadMetadata();
                        }
                    });
                }
            }
        });
    }

    /**
     * One template answer per question of the service, keyed by its code, and one row per
     * question.
     */
    private void showMetadata() {
        List<ServiceMetadata> serviceMetadatas = service.getServiceMetadatas();
        for (ServiceMetadata serviceMetadata : serviceMetadatas) {
            RequestTemplateMetadata requestTemplateMetadata = new RequestTemplateMetadata();
            requestTemplateMetadata.setKey(serviceMetadata.getCode());
            // Multi-value list questions are flagged so that their answer can hold several values.
            requestTemplateMetadata.setMultivalue(ServiceMetadata.DATATYPE_MULTIVALUELIST.equals(serviceMetadata.getDatatype()));
            requestTemplate.addMetadata(requestTemplateMetadata);
        }
        MetadataAdapter adapter = new MetadataAdapter(this, serviceMetadatas);
        // The layout is cleared again so it holds only this service's rows.
        metadataLayout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built once through the adapter's getView with no recycled view, because
            // a LinearLayout does not recycle its children.
            metadataLayout.addView(adapter.getView(i, null, metadataLayout));
        }
    }

    /**
     * The picked image becomes the request's photo: a file Uri is used as it is, any other is
     * copied into the cache.
     */
    private void addPhoto(Uri uri) throws IOException {
        String path;
        // A file Uri already names a readable path. Any other Uri, such as a content Uri from a
        // gallery app, is copied so that the upload has a real file.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            // createTempFile puts a generated part between the prefix and the suffix, so each pick
            // gets its own cache file.
            File file = File.createTempFile("photo", ".jpg", getCacheDir());
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            path = file.getAbsolutePath();
        }
        RequestTemplateMedia media = new RequestTemplateMedia("image/jpeg", path);
        // Only one photo is kept: the list is emptied before adding, so a new pick replaces the
        // old one.
        requestTemplate.getMedia().clear();
        requestTemplate.getMedia().add(media);
        photoImageView.setVisibility(View.VISIBLE);
        // Shows the picked image as a preview once a photo has been chosen.
        ImageLoader.getInstance().displayImage(media.getMedia_url(), photoImageView);
    }

    /**
     * Refuses a request without place, service, description or a required answer. A request the
     * server already created (it has a token) only sends its photo again.
     */
    private void send() {
        // The text is trimmed, so a description made only of spaces counts as empty.
        requestTemplate.setRequest_description(descriptionEditText.getText().toString().trim());
        if (!hasPlace()) {
            Utils.toast(this, getString(R.string.new_request_error_place)).show();
        } else if (service == null) {
            Utils.toast(this, getString(R.string.new_request_error_service)).show();
        } else if (requestTemplate.getRequest_description().isEmpty()) {
            Utils.toast(this, getString(R.string.new_request_error_description)).show();
        } else if (!requestTemplate.hasValidMetadata()) {
            Utils.toast(this, getString(R.string.new_request_error_metadata)).show();
        } else if (requestTemplate.getToken() == null) {
            sendRequest();
        } else {
            sendMedia();
        }
    }

    private void sendRequest() {
        loadingDialog.showWithMessage(getString(R.string.new_request_sending));
        JurisdictionService.sendRequest(requestTemplate, new FirstAnswerHandler() {
            @Override
            void onAnswer(boolean success, GsonOpen010Error error) {
                if (success) {
                    // The upload starts only after the request was created, because sendMedia
                    // sends the template's token with it.
                    sendMedia();
                } else {
                    onFailure(error, new Runnable() {
                        @Override
                        public void run() {
                            sendRequest();
                        }
                    });
                }
            }
        });
    }

    private void sendMedia() {
        loadingDialog.showWithMessage(getString(R.string.new_request_sending_photo));
        // The upload starts at index 0 of the template's media list.
        JurisdictionService.sendRequestMediaArray(this, requestTemplate.getMedia(), 0, requestTemplate.getToken(), new FirstAnswerHandler() {
            @Override
            void onAnswer(boolean success, GsonOpen010Error error) {
                if (success) {
                    loadingDialog.dismiss();
                    Intent intent = new Intent(NewRequestActivity.this, NewRequestSentActivity.class);
                    // The sent screen gets the request id, description and public flag from the
                    // template.
                    intent.putExtra(NewRequestSentActivity.ID, requestTemplate.getService_request_id());
                    intent.putExtra(NewRequestSentActivity.DESCRIPTION, requestTemplate.getRequest_description());
                    intent.putExtra(NewRequestSentActivity.SERVICE_PUBLIC, requestTemplate.isPublic());
                    startActivity(intent);
                    // Finishing removes this form, so going back from the sent screen does not
                    // return to it.
                    finish();
                } else {
                    onFailure(error, new Runnable() {
                        @Override
                        public void run() {
                            sendMedia();
                        }
                    });
                }
            }
        });
    }

    /**
     * A 401 leads to sign in; any other failure shows the error with retry.
     */
    private void onFailure(GsonOpen010Error error, final Runnable retry) {
        // On a 401 the dialog is closed and LoginActivity is opened. The failed step is not
        // retried after sign-in; the user has to repeat the action.
        if (error != null && error.code == 401) {
            loadingDialog.dismiss();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // With no error body, as when the server cannot be reached, a generic connection
            // message is shown; otherwise the error supplies its own text.
            String message = error != null ? error.getDescription(getResources()) : getString(R.string.new_request_error_connection);
            loadingDialog.showErrorWithMessage(message, false, new LoadingDialog.OnActionListener() {
                @Override
                public void onCancel() {
                    loadingDialog.dismiss();
                }

                @Override
                public void onRetry() {
                    retry.run();
                }
            });
        }
    }
}
