/*
 * Builds one list row per service metadata field of a new request, picking the row's layout from
 * the field's variable flag and datatype: a fixed label, a group of checkboxes for
 * "multivaluelist", a spinner for "singlevaluelist", a date field that opens a picker for
 * "datetime", or a text box for anything else. Each row reads its starting answer from the static
 * NewRequestActivity.requestTemplate, found by the field's code, and its listeners write changes
 * back there. The template must therefore hold an entry for every code shown before the list is
 * drawn. refresh replaces the adapter's own copy of the fields and redraws the list.
 */
package com.zenvemex.iyc.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvemex.iyc.R;
import com.zenvemex.iyc.activity.request.NewRequestActivity;
import com.zenvemex.iyc.model.database.entity.ServiceMetadata;
import com.zenvemex.iyc.model.database.entity.ServiceMetadataValue;
import com.zenvemex.iyc.util.DatePickerDialogFragment;
import com.zenvemex.iyc.util.RequestTemplateMetadata;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetadataAdapter extends BaseAdapter {

    private Context mContext;
    private List<ServiceMetadata> mServiceMetadatas;
    private LayoutInflater mInflater;

    public MetadataAdapter(Context context, List<ServiceMetadata> serviceMetadatas) {
        mContext = context;
        // An Activity context supplies its own inflater; any other context makes the cast throw,
        // and the system inflater service is used instead.
        try {
            mInflater = ((Activity) mContext).getLayoutInflater();
        } catch (ClassCastException e) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The list is copied, so later changes to the caller's list don't alter the rows until
        // refresh is called; a null list gives an empty adapter.
        if (serviceMetadatas != null) {
            mServiceMetadatas = new ArrayList<ServiceMetadata>(serviceMetadatas);
        } else {
            mServiceMetadatas = new ArrayList<ServiceMetadata>();
        }
    }

    @Override
    public int getCount() {
        return mServiceMetadatas.size();
    }

    @Override
    public ServiceMetadata getItem(int position) {
        return mServiceMetadatas.get(position);
    }

    /**
     * Every row reports id 0, so ids can't tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The template entry fetched at the top only seeds each row's initial state; every listener
     * fetches the entry again by code when it fires, so it writes to whatever template is current
     * at that moment.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a new row is inflated on every call, convertView is not reused

        View retorno;
        final RequestTemplateMetadata requestTemplateMetadata;
        final ServiceMetadata serviceMetadata = getItem(position);

        requestTemplateMetadata = NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());

        // A field that isn't variable gets a read-only row holding just its description, and the
        // row's tag carries the field code.
        if (!serviceMetadata.isVariable()) {
            retorno = mInflater.inflate(R.layout.row_request_item_text_entry, parent, false);
            setDescriptionText(retorno.findViewById(R.id.textViewDescription), serviceMetadata);

            //hide the edit text box for fixed string types of data
            retorno.findViewById(R.id.editTextEntry).setVisibility(View.GONE);

            retorno.setTag(serviceMetadata.getCode());
        } else if (serviceMetadata.getDatatype().equals("multivaluelist")) {

            //multivalued
            retorno = mInflater.inflate(R.layout.row_request_item_multivalued, parent, false);

            //set description
            setDescriptionText(retorno.findViewById(R.id.textViewDescription), serviceMetadata);

            // One CheckBox per allowed value is built and appended to this container.
            LinearLayout content = (LinearLayout) retorno.findViewById(R.id.multivaluedContent);

            List<ServiceMetadataValue> values = serviceMetadata.getServiceMetadataValues();
            List<String> selectedValues = requestTemplateMetadata.getValues();

            //create the checkboxes here
            for (final ServiceMetadataValue value : values) {
                //create a checkbox and add it to the view
                final CheckBox checkBox = new CheckBox(mContext);
                checkBox.setTextColor(mContext.getResources().getColor(R.color.grey));
                checkBox.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.btn_check));
                // The leading tab puts space between the custom check drawable and the value's
                // name.
                checkBox.setText("\t"+value.getName());

                // Before Honeycomb, the left padding is reduced by 10 dp converted to pixels and
                // rounded to the nearest pixel: at density 1.5 that is (int)(15 + 0.5) = 15 px
                // less. On later versions the padding is a fixed 5 px left and right and 10 px top
                // and bottom.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
                    float scale = mContext.getResources().getDisplayMetrics().density;

                    int xtraPadding = (int) (10 * scale + 0.5f);
                    checkBox.setPadding(checkBox.getPaddingLeft()-xtraPadding, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
                } else {
                    checkBox.setPadding(5, 10,5, 10);
                }

                // Each checkbox fills the container's width, with 5 px margins on the top, right
                // and bottom and none on the left.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 5, 5, 5);
                checkBox.setLayoutParams(lp);
                checkBox.requestLayout();

                content.addView(checkBox);

                //check to see if current value is selected
                if (selectedValues != null && selectedValues.contains(value.getKey())) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                //assign a listener ...
                //record which value this corresponds to within the listener
                final String valueString = value.getKey();
                // The listener captures this value's key and passes it to toggleValue on every
                // check change, whether the box was checked or unchecked.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        //toggle the status of the value or add/remove from the list
                        final RequestTemplateMetadata requestTemplateMetadata = NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());

                        requestTemplateMetadata.toggleValue(valueString);
                    }
                });
            }
        } else if (serviceMetadata.getDatatype().equals("singlevaluelist")) {

            //single valued
            retorno = mInflater.inflate(R.layout.row_request_item_singlevalued, parent, false);

            //set text from description
            setDescriptionText(retorno.findViewById(R.id.textViewDescription), serviceMetadata);

            //setup the spinner with the values (and add a "-" value)
            final Spinner spinner = (Spinner) retorno.findViewById(R.id.spinnerEntry);
            List<ServiceMetadataValue> values = serviceMetadata.getServiceMetadataValues();

            // The "-" placeholder has a null key and is inserted at index 0, which shifts each
            // real value up one position. Spinner position 0 is therefore always the placeholder.
            ServiceMetadataValue fakeMetadata = new ServiceMetadataValue();
            fakeMetadata.setKey(null);
            fakeMetadata.setName("-");
            fakeMetadata.setService_metadata_code(null);

            values.add(0, fakeMetadata);
            MetadataValuesAdapter adapter = new MetadataValuesAdapter(mContext, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            //set selected value
            for(int i = 0; i < values.size(); i++) {
                ServiceMetadataValue value = values.get(i);

                if (value != null && value.getKey() != null && requestTemplateMetadata.getValue() != null && value.getKey().equals(requestTemplateMetadata.getValue())) {
                    spinner.setSelection(i);
                    break;
                }
            }

            //store the selected key, the "-" entry at position 0 is ignored
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

                    // Position 0 is the "-" placeholder, so choosing it withdraws the answer.
                    if(position != 0) {
                        // getSelectedItem returns the adapter entry at the chosen position, and
                        // that entry's key becomes the stored answer.
                        ServiceMetadataValue serviceMetadataValue = (ServiceMetadataValue) parent.getSelectedItem();
                        final RequestTemplateMetadata requestTemplateMetadata = NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());

                        requestTemplateMetadata.setValue(serviceMetadataValue.getKey());
                    } else {
                        NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode()).setValue(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if(serviceMetadata.getDatatype().equals("datetime")){
            // Date fields show a fixed prompt instead of the field's description, and they keep
            // the field code on the EditText's tag.
            retorno = mInflater.inflate(R.layout.row_request_item_date_entry, parent, false);
            ((TextView) retorno.findViewById(R.id.textViewDescription)).setText(mContext.getString(R.string.request_new_datepicker_text));

            final EditText editTV = (EditText) retorno.findViewById(R.id.editTextEntry);

            editTV.setTag(serviceMetadata.getCode());

            //assign listener
            retorno.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final DatePickerDialogFragment newFragment = new DatePickerDialogFragment(mContext, serviceMetadata.getCode(), editTV);
                    newFragment.show(((NewRequestActivity) mContext).getSupportFragmentManager(), "datePicker");
                }
            });

            //assign separate listener as it is possible to click on the field and nothing would happen due to it
            //not being a child of the layout
            editTV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final DatePickerDialogFragment newFragment = new DatePickerDialogFragment(mContext, serviceMetadata.getCode(), editTV);
                    newFragment.show(((NewRequestActivity) mContext).getSupportFragmentManager(), "datePicker");
                }
            });

            // A stored answer is parsed with the pattern below, where Z reads an RFC 822 offset
            // such as +0100, and is shown as a long date in the default locale. An answer that
            // doesn't parse leaves the field empty and only prints the stack trace.
            if (requestTemplateMetadata.getValue() != null) {
                //expected date format is: yyyy-MM-dd'T'HH:mm:ssZ
                try {
                    SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date date = dateFormatIn.parse(requestTemplateMetadata.getValue());

                    editTV.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //treat anything else as a text edit
            retorno = mInflater.inflate(R.layout.row_request_item_text_entry, parent, false);

            setDescriptionText(retorno.findViewById(R.id.textViewDescription), serviceMetadata);

            final EditText input = (EditText) retorno.findViewById(R.id.editTextEntry);

            //set the input type based on datatype
            if (serviceMetadata.getDatatype() != null && serviceMetadata.getDatatype().equals("number")) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.request_new_metadata_hint);
            } else if (serviceMetadata.getDatatype() != null && serviceMetadata.getDatatype().equals("text")) {
                input.setLines(4);
                input.setRawInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                input.setHint(R.string.request_new_metadata_hint);
            } else {
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setHint(R.string.request_new_metadata_hint);
            }

            // The stored answer is filled in before the watcher is added, so this initial text
            // isn't written back. After that, each edit stores the whole current text, so clearing
            // the box stores an empty string rather than null.
            input.setText(requestTemplateMetadata.getValue());
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final RequestTemplateMetadata requestTemplateMetadata = NewRequestActivity.requestTemplate.getMetadataWithCode(serviceMetadata.getCode());

                    requestTemplateMetadata.setValue(s.toString());
                }
            });
        }

        return retorno;
    }

    /**
     * Callers pass the description TextView itself. View.findViewById returns the view when its
     * own id matches, so the lookup resolves to that same view. Required fields are formatted
     * through the mandatory_metadata string with the description as its argument.
     */
    private void setDescriptionText(View convertView, ServiceMetadata serviceMetadata) {
        if(serviceMetadata.isRequired()) {
            ((TextView) convertView.findViewById(R.id.textViewDescription)).setText(mContext.getString(R.string.mandatory_metadata, serviceMetadata.getDescription()));
        } else {
            ((TextView) convertView.findViewById(R.id.textViewDescription)).setText(serviceMetadata.getDescription());
        }
    }

    /**
     * Clears the adapter's list and copies in the new fields, and a null argument leaves it empty.
     * The list keeps its identity, and the view is then told to redraw.
     */
    public void refresh(List<ServiceMetadata> serviceMetadatas) {
        mServiceMetadatas.clear();

        if (serviceMetadatas != null) {
            mServiceMetadatas.addAll(serviceMetadatas);
        }

        notifyDataSetChanged();
    }
}
