/*
 * Shows the user's call recordings in a paged list loaded from the server, and offers play,
 * download, share, call-back and delete for each one through a dialog. Each time the fragment
 * becomes visible or resumes, it clears the paging flags and requests the first page. Later pages
 * are requested by a scroll listener that passes the uniqueid of the last row as the offset. The
 * loading flag keeps only one page request pending at a time, and resetList tells
 * onRecordingsLoaded to clear the adapter before it adds the next page. Play, download and share
 * first spend a download credit through purchaseRecording, then save the mp3 to the download
 * folder unless it is already there.
 */
package com.selvirex.fun_call.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.RecordingsAdapter;
import com.selvirex.fun_call.objects.receive.JsonReceiveBase;
import com.selvirex.fun_call.objects.receive.Recordings;
import com.selvirex.fun_call.objects.send.JsonDeleteRecord;
import com.selvirex.fun_call.objects.send.JsonGetRecords;
import com.selvirex.fun_call.utiles.BodyEncodingInterceptor;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.FileDownloadTask;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.io.File;
import java.util.ArrayList;

public class RecordingsFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private RecordingsAdapter adapter;
    /**
     * Holds the last URL built by play, download or share; playRecording reads it, so it must be
     * set before playRecording runs.
     */
    private String downloadUrl;
    private LinearLayout noRecordsLayout;
    private RelativeLayout recordsLayout;
    /**
     * Set only after onCreateView has bound the views and the adapter. setUserVisibleHint checks
     * it because the hint can arrive before the view exists, while swipeRefresh and adapter are
     * still null.
     */
    private boolean viewCreated;
    /**
     * The latest page response, kept for its download_credit, which purchaseRecording reads and
     * decrements; it stays null until the first 200 reply.
     */
    private Recordings recordings;
    /**
     * True while a get_call_history request is pending; loadRecords does nothing while it is set.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back with no rows, which stops the scroll listener from asking for
     * more; every full reload clears it.
     */
    private boolean endReached = false;
    /**
     * When true, the next loaded page replaces the list instead of being appended to it, and it
     * decides between the empty layout and the list layout.
     */
    private boolean resetList;

    // inflate fragment layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recordings, container, false);

        bindViews(v);
        setListClickListener();

        // The adapter starts empty; rows arrive only through onRecordingsLoaded.
        adapter = new RecordingsAdapter(getActivity(), R.layout.row_record_listview,
                new ArrayList<Recordings.Recording>());
        listView.setAdapter(adapter);

        // Set last, once the views and adapter exist, so a later visibility change can start a
        // load without touching null fields.
        viewCreated = true;

        return v;
    }

    /**
     * Reloads from the first page each time the fragment becomes the visible page, but only once
     * its view has been created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && viewCreated) {
            endReached = false;
            resetList = true;
            loadRecords("");
        }
    }

    /**
     * Reloads on resume as well, but only when this fragment is the visible page, so hidden pages
     * send no request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            endReached = false;
            resetList = true;
            loadRecords("");
        }
    }

    private void setListClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds Recording objects, so the item at the clicked position is that
                // row's Recording.
                Recordings.Recording selectedItem = (Recordings.Recording) parent.getItemAtPosition(position);

                showRecordingDialog(selectedItem);
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("FragmentRecordings")
                        .setAction("List")
                        .setLabel("click")
                        .build());
            }
        });
    }

    /**
     * Builds a dialog with no title that holds the actions for one recording; each button carries
     * the recording as its tag, and its listener reads the recording back from the view.
     */
    private void showRecordingDialog(Recordings.Recording recording) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recording);

        dialog.show();

        Button play = (Button) dialog.findViewById(R.id.dialog_recording_play);
        Button call = (Button) dialog.findViewById(R.id.dialog_recording_call);
        Button share = (Button) dialog.findViewById(R.id.dialog_recording_share);
        Button download = (Button) dialog.findViewById(R.id.dialog_recording_download);
        Button delete = (Button) dialog.findViewById(R.id.dialog_recording_delete);

        // When rec_purchased is "2", play, share and download are hidden, leaving only call and
        // delete.
        if ("2".equals(recording.rec_purchased)) {
            play.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
        }

        play.setTag(recording);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchaseRecording returns null when no credit is left, and that stops playback
                // here.
                Recordings.Recording selectedRecording = purchaseRecording(v);
                if (selectedRecording != null) {
                    // The query carries the recording's uniqueid and the user's email, URL-encoded
                    // so that characters such as "@" or "+" pass through intact.
                    downloadUrl = "https://api.voice-service.example/download_recording.php?uniqueid=" +
                            selectedRecording.uniqueid + "&user_id=" +
                            Uri.encode(PreferencesManager.getInstance(getActivity()).getEmail());
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentRecordings")
                            .setAction("play")
                            .setLabel("click")
                            .build());
                    // Playback starts only if saveRecording got past its checks (activity
                    // attached, storage permission). It does not wait for the download, because
                    // ActivityPlaySound gets the URL rather than the file.
                    if (saveRecording(selectedRecording, downloadUrl, null)) {
                        playRecording();
                    }
                }
            }
        });

        download.setTag(recording);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recordings.Recording selectedRecording = purchaseRecording(v);
                if (selectedRecording != null) {
                    downloadUrl = "https://api.voice-service.example/download_recording.php?uniqueid=" +
                            selectedRecording.uniqueid + "&user_id=" +
                            Uri.encode(PreferencesManager.getInstance(getActivity()).getEmail());
                    // The result is ignored here; without storage permission nothing is saved and
                    // only an analytics event is sent.
                    saveRecording(selectedRecording, downloadUrl, null);
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentRecordings")
                            .setAction("download")
                            .setLabel("click")
                            .build());
                }
            }
        });

        call.setTag(recording);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recordings.Recording selectedRecording = (Recordings.Recording) v.getTag();
                // Calling back spends no credit, so the tag is read directly instead of going
                // through purchaseRecording.
                if (selectedRecording != null) {
                    ((ActivityMain) getActivity()).dialNumber(selectedRecording.dialout_num);
                    dialog.dismiss();
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentRecordings")
                            .setAction("call")
                            .setLabel("click")
                            .build());
                }
            }
        });

        delete.setTag(recording);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declared final so that the confirmation's listener can capture it.
                final Recordings.Recording selectedRecording = (Recordings.Recording) v.getTag();
                if (selectedRecording != null) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Are you sure?");
                    alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The row leaves the adapter right away, before the server answers;
                            // the failure path in deleteRecording reloads the list from the first
                            // page.
                            deleteRecording(selectedRecording);
                            dialogInterface.dismiss();
                            adapter.remove(selectedRecording);
                            dialog.dismiss();
                            MyApp.tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FragmentRecordings")
                                    .setAction("delete")
                                    .setLabel("yes")
                                    .build());
                        }
                    });
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyApp.tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("FragmentRecordings")
                                    .setAction("delete")
                                    .setLabel("no")
                                    .build());
                            dialog.dismiss();
                        }
                    });

                    // The confirmation opens over the action dialog, which stays open unless "Yes"
                    // is chosen.
                    alertDialog.create().show();

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentRecordings")
                            .setAction("delete")
                            .setLabel("click")
                            .build());
                }
            }
        });

        share.setTag(recording);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recordings.Recording selectedRecording = purchaseRecording(v);
                if (selectedRecording != null) {
                    downloadUrl = "https://api.voice-service.example/download_recording.php?uniqueid=" +
                            selectedRecording.uniqueid + "&user_id=" +
                            Uri.encode(PreferencesManager.getInstance(getActivity()).getEmail());
                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("FragmentRecordings")
                            .setAction("share")
                            .setLabel("click")
                            .build());

                    // Share checks the permission itself before it looks for the file, so without
                    // permission it returns after the analytics event and nothing else happens.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("permissions")
                                .setAction("missing")
                                .setLabel("storage")
                                .build());
                        return;
                    }

                    File file = CommonUtils.getDownloadFile(downloadName(selectedRecording), "mp3");
                    // An mp3 already in the download folder is shared at once; otherwise it is
                    // downloaded first and the callback shares it.
                    if (file.exists()) {
                        shareFile(file);
                    } else {
                        FileDownloadTask.DownloadCallback downloadCallback = new FileDownloadTask.DownloadCallback() {
                            @Override
                            public void onDownloaded(File file) {
                                shareFile(file);
                            }
                        };
                        // The file is known to be missing at this point, so saveRecording starts a
                        // FileDownloadTask and passes this callback to it.
                        saveRecording(selectedRecording, downloadUrl, downloadCallback);
                    }
                }
            }
        });
    }

    /**
     * Opens ActivityPlaySound with downloadUrl as the "url" extra; the caller must set downloadUrl
     * first.
     */
    private void playRecording() {
        Intent intent = new Intent(getActivity(), ActivityPlaySound.class);
        intent.putExtra("url", downloadUrl);
        startActivity(intent);
    }

    /**
     * Returns false if the fragment is detached or storage permission is missing. Otherwise it
     * returns true, either after reporting that the file exists and handing it to the callback, or
     * after starting a download. The callback may be null, as it is for play and download.
     */
    private boolean saveRecording(Recordings.Recording selectedRecording, String downloadUrl,
                                  FileDownloadTask.DownloadCallback downloadCallback) {
        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("permissions")
                        .setAction("missing")
                        .setLabel("storage")
                        .build());

                return false;
            }

            String fileName = downloadName(selectedRecording);
            File file = CommonUtils.getDownloadFile(fileName, "mp3");
            // An existing file is not fetched again: the toast tells the user, and the callback
            // still receives the file so that sharing goes ahead.
            if (file.exists()) {
                Toast.makeText(getActivity(),
                        R.string.recordings_already_in_folder,
                        Toast.LENGTH_SHORT).show();

                if (downloadCallback != null) {
                    downloadCallback.onDownloaded(file);
                }
            } else {
                // The download is given the same base name used for the existence check above,
                // together with the URL and the callback.
                new FileDownloadTask(getActivity(), fileName, downloadCallback).execute(downloadUrl);
            }
            return true;
        }
        return false;
    }

    // the name a recording is downloaded under
    private static String downloadName(Recordings.Recording recording) {
        // Example: dialout_name "Bob", dialout_num "555" and start_date "a/b" give "Bob 555
        // (a_b)". Null fields are concatenated as "null", so the string passed to toFileName is
        // never null.
        return toFileName(recording.dialout_name + " " + recording.dialout_num + " (" + recording.start_date + ")");
    }

    /**
     * Replaces '/' and '\\' with '_' regardless of platform, and also File.separatorChar, so a
     * name cannot add subdirectories to the download path; a null name returns null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    private void shareFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The saved mp3 is passed as a file URI, and the chooser lets the user pick the app that
        // receives it.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.getPath()));
        startActivity(Intent.createChooser(intent, getString(R.string.recordings_share_call)));
    }

    /**
     * Returns the button's recording if its rec_purchased is "1". Otherwise it spends one download
     * credit, marks the recording "1", updates the count in ActivityMain and redraws the list;
     * with zero or less credit it shows a toast and returns null. Example: credit 3 on an
     * unpurchased row gives "1" and credit 2, and later taps cost nothing. recordings must already
     * be loaded.
     */
    private Recordings.Recording purchaseRecording(View v) {
        Recordings.Recording selectedRecording = (Recordings.Recording) v.getTag();

        if (!"1".equals(selectedRecording.rec_purchased)) {
            if (recordings.download_credit <= 0) {
                Toast.makeText(getActivity(), getString(R.string.recordings_must_purchase_credit), Toast.LENGTH_LONG)
                        .show();
                return null;
            }

            // Only the local copy changes; the next page load reassigns recordings from the
            // server's reply.
            selectedRecording.rec_purchased = "1";
            recordings.download_credit--;
            ((ActivityMain) getActivity()).setRecordsLeft(recordings.download_credit);
            adapter.notifyDataSetChanged();
        }

        return selectedRecording;
    }

    /**
     * Shows the spinner and disables pull-to-refresh while a request runs; the spinner is stopped
     * in the callbacks in loadRecords.
     */
    private void showRefreshing() {
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.color_app_main);
        swipeRefresh.setProgressViewOffset(false, 0, 100);
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Handles one page. It updates the credit shown by ActivityMain, clears the list and chooses a
     * layout on a reset, appends the rows, and installs a new scroll listener over the old one. A
     * null body is ignored entirely, including the loading flag.
     */
    private void onRecordingsLoaded(Recordings recordings) {
        if (recordings != null) {
            loading = false;

            // A negative credit is not shown, and the activity check covers a reply that arrives
            // after the fragment was detached.
            if (getActivity() != null && recordings.download_credit >= 0) {
                ((ActivityMain) getActivity()).setRecordsLeft(recordings.download_credit);
            }

            // On a reset with no rows, it shows the empty layout and returns early, before the
            // rows are appended and before the scroll listener is installed.
            if (resetList) {
                adapter.clear();
                resetList = false;
                if (recordings.call_history == null || recordings.call_history.size() <= 0) {
                    recordsLayout.setVisibility(View.GONE);
                    noRecordsLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    recordsLayout.setVisibility(View.VISIBLE);
                    noRecordsLayout.setVisibility(View.GONE);
                }
            }

            if (recordings.call_history != null && recordings.call_history.size() > 0) {
                adapter.addAll(recordings.call_history);
                adapter.notifyDataSetChanged();
            } else {
                // An empty page means no further records remain, so scrolling stops asking for
                // more.
                endReached = true;
            }

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Example: first visible 10, 8 visible, 18 total gives 18 >= 18, so the bottom
                    // is reached and the next page is requested after the last row's uniqueid.
                    // loadRecords ignores the request while one is already pending.
                    boolean endReachedTemp =
                            (firstVisibleItem + visibleItemCount >= totalItemCount);
                    if ((endReachedTemp) && !endReached) {
                        // With an empty adapter, getItem(getCount() - 1) asks for index -1; the
                        // exception is caught and printed, and no request is sent.
                        try {
                            loadRecords(
                                    adapter.getItem(adapter.getCount() - 1).uniqueid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void bindViews(View v) {
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        listView = (ListView) v.findViewById(R.id.lv_recordings);
        noRecordsLayout = (LinearLayout) v.findViewById(R.id.rl_no_records);
        recordsLayout = (RelativeLayout) v.findViewById(R.id.rl_recordings);
    }

    /**
     * Requests a page of call records from the server.
     *
     * @param offset_uniqueid uniqueid of the last loaded record, or empty for the first page
     */
    private void loadRecords(String offset_uniqueid) {
        // Ignores the call while a request is pending, so repeated scroll events send only one
        // request.
        if (!loading) {
            loading = true;
            showRefreshing();

            // The request body holds the paging offset and the user's email.
            JsonGetRecords json = new JsonGetRecords();
            json.offset_uniqueid = offset_uniqueid;
            json.user_id = PreferencesManager.getInstance(getActivity()).getEmail();

            // Each request builds its own OkHttp client with BodyEncodingInterceptor, and its own
            // Retrofit instance that uses Gson for both the JSON body and the reply.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(new BodyEncodingInterceptor())
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.voice-service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();

            GetRecordsApi getRecordsApi = retrofit.create(GetRecordsApi.class);
            Call<Recordings> call = getRecordsApi.getCallHistory(json);
            call.enqueue(new Callback<Recordings>() {
                @Override
                public void onResponse(Call<Recordings> call, Response<Recordings> response) {
                    // Both callbacks clear loading and stop the spinner so that the next load can
                    // start; only a 200 reply is passed on.
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                    int statusCode = response.code();

                    if (statusCode == 200) {
                        Recordings recordings = response.body();

                        // Stored before handling so that purchaseRecording sees the newest credit.
                        RecordingsFragment.this.recordings = recordings;
                        onRecordingsLoaded(recordings);
                    }
                }

                @Override
                public void onFailure(Call<Recordings> call, Throwable t) {
                    loading = false;
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Sends the delete for one recording; the row has already been removed from the adapter by the
     * caller.
     */
    private void deleteRecording(Recordings.Recording selectedRecording) {
        JsonDeleteRecord json = new JsonDeleteRecord();
        json.uniqueid = selectedRecording.uniqueid;
        json.user_id = PreferencesManager.getInstance(getActivity()).getEmail();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new BodyEncodingInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.voice-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();

        DeleteRecordApi deleteRecordApi = retrofit.create(DeleteRecordApi.class);
        Call<JsonReceiveBase> call = deleteRecordApi.deleteCallerHistory(json);
        call.enqueue(new Callback<JsonReceiveBase>() {
            @Override
            public void onResponse(Call<JsonReceiveBase> call, Response<JsonReceiveBase> response) {
                // The progress dialog from CommonUtils is dismissed on both outcomes.
                CommonUtils.dismissProgressDialog();
                int statusCode = response.code();
                if (statusCode == 200) {

                    JsonReceiveBase jsonBase = response.body();
                    // The screen may have been left before the answer came.
                    if (jsonBase != null && getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.recordings_deleted),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonReceiveBase> call, Throwable t) {
                CommonUtils.dismissProgressDialog();
                // The row is already gone from the list: load it again as the server still has it.
                if (getActivity() != null) {
                    endReached = false;
                    resetList = true;
                    loadRecords("");
                }
            }
        });
    }


    /**
     * POSTs JsonGetRecords as JSON to get_call_history.php under the base URL and parses the reply
     * into Recordings.
     */
    private interface GetRecordsApi {
        @POST("get_call_history.php")
        Call<Recordings> getCallHistory(@Body JsonGetRecords jsonGetRecords);
    }

    /**
     * POSTs JsonDeleteRecord as JSON to delete_caller_history.php and parses the reply into
     * JsonReceiveBase.
     */
    private interface DeleteRecordApi {
        @POST("delete_caller_history.php")
        Call<JsonReceiveBase> deleteCallerHistory(@Body JsonDeleteRecord jsonDeleteRecord);
    }


}
