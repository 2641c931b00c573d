/*
 * Lets the user pick device contacts and sends each selected one a fixed text message, once at
 * least seven are selected. Contacts are read in two passes, starred first and then all, into one
 * shared list whose selected flags drive the adapter, the counter and the send loop. updateCounter
 * keeps the send button disabled below seven selections and draws the count text into the button's
 * image. Sending needs the contacts and SMS runtime permissions; answers to those requests come
 * back through onRequestPermissionsResult, which resumes the step that asked. Before the texts go
 * out, the share is posted to a server, and its reply closes the progress dialog only if the
 * sending thread has finished.
 */
package com.selvirex.fun_call.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.ContactsAdapter;
import com.selvirex.fun_call.objects.Contact;
import com.selvirex.fun_call.objects.send.JsonSendShare;
import com.selvirex.fun_call.utiles.BodyEncodingInterceptor;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SmsFragment extends Fragment
{

    /**
     * Toggles between selecting and clearing every contact; its checked state means all are
     * currently selected.
     */
    private CheckedTextView selectAllCheckBox;
    private ListView contactsListView;
    /**
     * Set for each cursor row in queryContacts and passed into the Contact made from that row.
     */
    private Uri photoUri;

    private ContactsAdapter contactsAdapter;

    /**
     * Single list shared by the adapter, the counter, the select-all box and the sending thread;
     * it only grows, and each Contact's selected flag is toggled in place.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private FloatingActionButton sendButton;
    /**
     * Never shown on its own; updateCounter renders it into a bitmap that becomes the send
     * button's image.
     */
    private TextView counterText;
    // set while the texts go out: the progress dialog is theirs until then
    private volatile boolean sending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sms, container, false);
        // Views are bound before the permission check, because loadContacts may run at once and
        // fill the list and counter.
        bindViews(view);
        checkContactsPermission();
        setupSendButton();
        return view;
    }

    /**
     * setup the send button of the fragment
     */
    private void setupSendButton()
    {
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendSms();
            }
        });
    }

    /**
     * bind the views from the layout
     */
    private void bindViews(View view)
    {
        selectAllCheckBox = (CheckedTextView) view.findViewById(R.id.ctv_select_all);
        contactsListView = (ListView) view.findViewById(R.id.lv_sms);
        sendButton = (FloatingActionButton) view.findViewById(R.id.bt_send_sms);
        counterText = (TextView) view.findViewById(R.id.tv_counter_temp);
    }

    /**
     * check if the app has permission to read contacts
     */
    private void checkContactsPermission()
    {
        // If the permission is missing, the request is made with code 2 and contacts load later
        // from onRequestPermissionsResult; otherwise they load right away.
        boolean is_contacts_permission_granted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (!is_contacts_permission_granted)
        {
            requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, 2);
        }
        else
        {
            loadContacts();
        }
    }

    /***
     * check if the app has permission to send sms
     * @return true/false based on the check result
     */
    private boolean checkSmsPermission()
    {
        // Returns false after asking for SEND_SMS with code 3; the caller then stops, and sendSms
        // runs again if the user grants it.
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.SEND_SMS);
        }
        if (!permissions.isEmpty())
        {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 3);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * get the contacts of the device and prepare them for the layout
     */
    private void loadContacts()
    {
        // The list must be filled before the adapter is built, and the counter runs last so it
        // counts the favorites preselected in setupContactList.
        loadAllContacts();

        setupContactList();
        updateCounter();
    }

    /**
     * setup the contact list view
     */
    private void setupContactList()
    {
        // With no contacts, no adapter and no listeners are set, so the select-all box does
        // nothing.
        if (contacts == null || contacts.size() <= 0) return;

        contactsAdapter = new ContactsAdapter(getActivity(), R.layout.row_contacts_listview, contacts);
        contactsListView.setFastScrollEnabled(false);
        contactsListView.setAdapter(contactsAdapter);

        // set the on item click listener for the list item
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Flips the tapped contact, then redraws the rows and recounts so the button image
                // matches.
                contacts.get(i).selected = !contacts.get(i).selected;
                contactsAdapter.notifyDataSetChanged();
                updateCounter();
            }
        });

        contactsListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
                    // Redraws every visible row once scrolling stops.
                    contactsListView.invalidateViews();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2)
            {
            }
        });

        // set the select/deselect all check box
        selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Checked means all were selected, so this branch clears every contact and
                // relabels the box for selecting all.
                if (selectAllCheckBox.isChecked())
                {
                    // deselect all
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentSms")
                            .setAction("Select all")
                            .setLabel("none")
                            .build());
                    // The label names the action the next click will take, not the current state.
                    selectAllCheckBox.setText(getString(R.string.sms_select_all_contacts));
                    selectAllCheckBox.setChecked(false);
                    for (Contact contact : contacts)
                    {
                        contact.selected = false;
                    }
                }
                else
                {
                    // select all
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentSms")
                            .setAction("Select all")
                            .setLabel("all")
                            .build());
                    // From here on, the box's label offers to clear all selections.
                    selectAllCheckBox.setText(getString(R.string.sms_delete_all_contacts));
                    selectAllCheckBox.setChecked(true);
                    for (Contact contact : contacts)
                    {
                        contact.selected = true;
                    }
                }
                contactsAdapter.notifyDataSetChanged();
                updateCounter();
            }
        });

        // Runs after the adapter is set so notifyDataSetChanged can redraw the preselected rows.
        preselectFavorites();
    }

    /**
     * send the sms to all the selected contacts from the list
     */
    public void sendSms()
    {
        // Same threshold updateCounter uses to enable the button; checked again here because
        // sendSms also runs from the permission callback.
        final int minimumContactsNumber = 7;
        // Checks run in order: enough contacts, then telephony, then the SMS permission; each
        // failure shows a toast or starts a permission request and sends nothing.
        if (updateCounter() < minimumContactsNumber)
        {
            Toast.makeText(getActivity(), getString(R.string.sms_enter_numbers), Toast.LENGTH_LONG).show();
        }
        else if (!CommonUtils.hasTelephony(getActivity()))
        {
            Toast.makeText(getActivity(), getString(R.string.sms_cant_send), Toast.LENGTH_LONG).show();
        }
        else
        {
            boolean hasPermission = checkSmsPermission();
            if (!hasPermission)
            {
                return;
            }
            // create progress dialog to report
            CommonUtils.showProgressDialog(getActivity(), getString(R.string.sms_sending), true);

            // The strings are read now on the UI thread, as the sending thread runs outside the
            // fragment's lifecycle.
            final String smsText = getString(R.string.sms_text);
            final String failText = getString(R.string.sms_cant_send);
            // kept for the sending thread, as the screen may be left while it runs
            final Activity activity = getActivity();

            // The share report starts before the texts go out; its callback leaves the dialog open
            // while sending is true.
            shareContacts();

            try
            {
                // Set before the thread starts and cleared by the thread after its loop, so the
                // network callback cannot close the dialog while texts are still going out.
                sending = true;
                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        SmsManager sms = SmsManager.getDefault();
                        for (Contact contact : contacts)
                        {
                            if (!contact.selected) continue;
                            // Keeps only digits and plus signs, for example "+12 (345) 678-90"
                            // becomes "+1234567890".
                            final String number = contact.phone_number.replaceAll("[^+\\d]+", "");
                            // One leading plus is dropped for the numeric test only; the number is
                            // still sent with it, and a number that fails the test is skipped
                            // silently.
                            if (!CommonUtils.isNumeric(number.replaceFirst("^\\+", ""))) continue;
                            try
                            {
                                sms.sendTextMessage(number, null, smsText, null, null);
                                // Half a second between messages; the sleep sits in the same try,
                                // so an interrupt also ends the loop.
                                Thread.sleep(500);
                            }
                            catch (Exception e)
                            {
                                // The first failure shows a toast through the activity saved
                                // earlier and stops the loop, so later contacts get no message.
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(activity, failText, Toast.LENGTH_LONG).show();
                                    }
                                });
                                break;
                            }
                        }
                        sending = false;
                        // Runs after the loop ends or breaks.
                        CommonUtils.dismissProgressDialog();
                    }
                };
                t.start();
                // The "sent" event is recorded as soon as the thread starts, before any message
                // has gone out.
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FragmentSms")
                        .setAction("SendSMS")
                        .setLabel("sent")
                        .build());

            }
            catch (Exception e)
            {
                // Reached only if building or starting the thread throws, not on failures inside
                // the loop.
                Toast.makeText(getActivity(), getString(R.string.sms_send_fail), Toast.LENGTH_LONG).show();
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FragmentSms")
                        .setAction("SendSMS")
                        .setLabel("failed")
                        .build());
                CommonUtils.dismissProgressDialog();
            }
        }
    }

    /**
     * preselect the favorite contacts in the list
     */
    private void preselectFavorites()
    {
        for (Contact contact : contacts)
        {
            // isFavorite is true only for contacts first added by the starred query in
            // loadAllContacts.
            if (contact.isFavorite)
            {
                contact.selected = true;
            }
        }
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * update counter by counting how many selected contacts there are
     * @return the number of selected contacts
     */
    private int updateCounter()
    {
        // Counts the selected contacts; for example 3 selected shows "3/7" with the button
        // disabled, and 7 or more shows the send label with it enabled.
        int result = 0;
        for (Contact contact : contacts)
        {
            if (contact.selected)
            {
                result++;
            }
        }

        if (result < 7)
        {
            // Locale.US keeps the digits as plain ASCII whatever the device language.
            counterText.setText(String.format(Locale.US, "%d/7", result));
            sendButton.setEnabled(false);
        }
        else
        {
            counterText.setText(R.string.sms_send);
            sendButton.setEnabled(true);
        }

        // Renders the text view offscreen: measure with no size limits, lay it out at that size,
        // build its drawing cache and turn that into the button image.
        counterText.setDrawingCacheEnabled(true);
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        counterText.measure(measureSpec, measureSpec);
        counterText.layout(0, 0, counterText.getMeasuredWidth(), counterText.getMeasuredHeight());
        counterText.buildDrawingCache();
        // Made before the cache is switched off below.
        sendButton.setImageBitmap(Bitmap.createBitmap(counterText.getDrawingCache()));
        counterText.setDrawingCacheEnabled(false);

        // Returned so sendSms can check the threshold without counting again.
        return result;
    }

    /**
     * queries the device contacts database and get back all of the contacts
     */
    private void loadAllContacts()
    {
        try
        {
            // First pass: starred contacts only, which marks them favorite. The sort puts names
            // without "@" first, then orders by name and number ignoring case.
            queryContacts("CASE WHEN " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE NOCASE", ContactsContract.Contacts.STARRED + " LIKE 1");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Second pass: every contact, same order; rows already listed by the first pass are
        // skipped in queryContacts, so each keeps its favorite flag.
        try
        {
            // A failure in one pass is only logged, so the other pass still runs.
            queryContacts("CASE WHEN " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Phone.NUMBER + " COLLATE NOCASE", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * queries the device contacts database with a query string that will return from it all of the results sorted b it
     *
     * @param sortKey           the sort string to be used in the query
     * @param selectionArgument the selection string to be used in the query
     */
    private void queryContacts(String sortKey, String selectionArgument)
    {
        ContentResolver cr = getActivity().getContentResolver();
        // Queries the phone-number table, so a contact with several numbers yields one row per
        // number.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, selectionArgument, null, sortKey);

        // iterate over the cursor of contacts that returned from the query:
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Each column is read in its own try, so a missing or unreadable column leaves
                // that field at its default and the row is still processed.
                String name = "";
                String phoneNo = "";
                try
                {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // Digits and plus signs only, the same cleaning as in the sending thread.
                    phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^+\\d]+", "");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    if (photoId != null)
                    {
                        photoUri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, photoId);
                    }
                    else
                    {
                        photoUri = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Defaults to "0", so a row whose visibility cannot be read is left out of the
                // list.
                String visible = "0";
                try
                {
                    visible = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.IN_VISIBLE_GROUP));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (Integer.parseInt(visible) == 1)
                {
                    // The favorite flag is true only on the starred pass, where a selection string
                    // is given.
                    Contact contact = new Contact(name, phoneNo, photoUri, selectionArgument != null);
                    // An entry Contact equality finds already in the list is not added again, so
                    // the first copy added stays.
                    if (!contacts.contains(contact))
                    {
                        contacts.add(contact);
                    }
                }
            }
            // Closed after the loop; an exception thrown inside the loop would leave the cursor
            // open.
            cursor.close();
        }
    }

    /***
     * report the sms share of the user to the server
     */
    private void shareContacts()
    {
        // Shows a loading dialog that only this request's callbacks close, and only when sending
        // is false.
        CommonUtils.showProgressDialog(getActivity(), getString(R.string.loading), true);

        JsonSendShare jsonSendShare = new JsonSendShare();
        // The body carries the stored email and the share type "sms"; Gson turns it into JSON.
        jsonSendShare.email = PreferencesManager.getInstance(getActivity()).getEmail();
        jsonSendShare.type = "sms";

        // A client built for this one request, with BodyEncodingInterceptor added to every call it
        // makes.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new BodyEncodingInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        ShareService service = retrofit.create(ShareService.class);
        Call<ResponseBody> call = service.postShare(jsonSendShare);
        // Asynchronous: the callbacks run later, on the main thread under Retrofit's Android
        // default, possibly after the sending thread has started.
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // The dialog stays open while texts are still going out; the sending thread closes
                // it instead.
                if (!sending) CommonUtils.dismissProgressDialog();
                // a status other than success has no body
                if (response != null && response.body() != null)
                {
                    try
                    {
                        // The fragment may have left its activity by the time the reply arrives,
                        // so nothing is shown then.
                        if (getActivity() != null)
                        {
                            // The response body string is read once and shown as a toast, then a
                            // "get_caller_info" broadcast is sent.
                            Toast.makeText(getActivity(), response.body().string(), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setAction("get_caller_info");
                            getActivity().sendBroadcast(intent);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Failures are not shown to the user; only the dialog is closed, under the same
                // rule as a response.
                if (!sending) CommonUtils.dismissProgressDialog();
            }
        });
    }

    private interface ShareService
    {
        /**
         * Path relative to the base URL given to the Retrofit builder.
         */
        @POST("user_share.php")
        Call<ResponseBody> postShare(@Body JsonSendShare body);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array, as when the request is interrupted, is ignored and nothing
        // resumes.
        if (grantResults.length > 0)
        {
            switch (requestCode)
            {
                // Code 2, from checkContactsPermission: on a grant, the check runs again and now
                // loads the contacts.
                case 2:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        checkContactsPermission();
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("permissions")
                                .setAction("read contacts")
                                .setLabel("granted")
                                .build());
                    }
                    else
                    {
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("permissions")
                                .setAction("read contacts")
                                .setLabel("denied")
                                .build());
                    }
                    break;
                // Code 3, from checkSmsPermission: on a grant, sendSms runs again, starting from
                // its checks.
                case 3:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        sendSms();
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("permissions")
                                .setAction("sms send")
                                .setLabel("granted")
                                .build());
                    }
                    else
                    {
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("permissions")
                                .setAction("sms send")
                                .setLabel("denied")
                                .build());
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }
}
