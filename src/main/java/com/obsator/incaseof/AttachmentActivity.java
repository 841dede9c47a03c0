/*
 * Lists diagram attachments either for a single plan, when a positive PubId extra is supplied, or
 * for all plans. Every database row fills five parallel lists at the same index, and the adapter
 * and the click listener both rely on that alignment. A tapped row's diagram type decides the
 * path. PDFs are copied from the database into a cache file and opened in an external viewer
 * through a FileProvider URI. Other types open DiagaramActivity with the event id.
 */
package com.obsator.incaseof;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsator.incaseofcrisis.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AttachmentActivity extends AppCompatActivity {

    /**
     * Parallel lists: index i in each describes the same attachment, in cursor order.
     */
    private ArrayList attachNames;
    private ArrayList eventImgs;
    private ArrayList eventNames;
    private ArrayList attachEventIDs;
    private ArrayList diagramType;
    private TextView txtChooseAttach;
    private ListView attach_list;
    private ImageButton btnBack;
    private Cursor csr;
    private int pubId;
    /**
     * Used as the FileProvider authority, so the provider must be registered under the
     * application's package name.
     */
    public static String PACKAGE_NAME;

    /**
     * Written by the click listener just before displayDiagram reads it.
     */
    private String cDiaType = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_attachment);

        PACKAGE_NAME = getApplicationContext().getPackageName();
        attachNames = new ArrayList();
        attachEventIDs = new ArrayList();
        eventNames = new ArrayList();
        eventImgs = new ArrayList();
        diagramType = new ArrayList();

        Typeface Lato = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
        attach_list = (ListView) findViewById(R.id.attach_listview);
        txtChooseAttach = (TextView) findViewById(R.id.txtChooseAttach);
        txtChooseAttach.setTypeface(Lato);

        //if PubId passed in bundle then only that plan's attachments are listed
        Bundle extras = getIntent().getExtras();
        // Without extras pubId keeps its default of 0, which selects the all-plans branch below.
        if(extras != null) {
            pubId = extras.getInt("PubId");
            Log.v("AttachmentActivity", "Yah hoo, found an EventID");
        }

        InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();

        if(pubId > 0){
            csr = dbAdapter.getPlanAttachments(pubId);
            Log.v("AttachmentActivity", "getting attachments for one plan");
            if (csr != null) {
                int noAttach = csr.getCount();
                int eventID;
                Long lPubId;
                String pubID, dType, eventName, imgData;
                Cursor csr2;
                Log.v("AttachmentActivity", "Number of Attachments: " + noAttach);
                if (noAttach > 0) {
                    // Each row adds to every list in the same pass to keep the indexes aligned.
                    // parseLong and parseInt throw NumberFormatException if RELEVENTTOPUB or
                    // EVENTID isn't numeric.
                    csr.moveToFirst();
                    do {
                        pubID = dbAdapter.dbGetString(csr, "RELEVENTTOPUB");
                        lPubId = Long.parseLong(pubID);
                        eventID = Integer.parseInt(dbAdapter.dbGetString(csr, "EVENTID"));
                        attachEventIDs.add(eventID);
                        eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
                        eventNames.add(eventName);
                        imgData = dbAdapter.dbGetString(csr, "IMAGEDATA");
                        eventImgs.add(imgData);
                        dType = dbAdapter.dbGetString(csr, "DIAGRAMTYPE");
                        diagramType.add(dType);
                        // Runs a second query per attachment to look up the owning publication's
                        // title, and closes that cursor right away.
                        csr2 = dbAdapter.fetchPubByPubID(lPubId);
                        String pubName = dbAdapter.dbGetString(csr2, "PUBTITLE");
                        attachNames.add(pubName);
                        csr2.close();
                        Log.v("PanicActivity", "getting eventID: " + eventID + ", event Name: " + eventName + ", pubID: " + lPubId + ", PubTitle: " + pubName + ", diagramType: " + dType + ", and pubImg: " + imgData);
                    } while (csr.moveToNext());
                }
            }
        } else {
            // Same row handling as the single-plan branch, over every attachment.
            csr = dbAdapter.getAllAttachments();
            Log.v("AttachmentActivity", "getting attachments for all plans");
            if (csr != null) {
                int noAttach = csr.getCount();
                int eventID;
                Long lPubId;
                String pubID, dType, eventName, imgData;
                Cursor csr2;
                Log.v("AttachmentActivity", "Number of Attachments: " + noAttach);
                if (noAttach > 0) {
                    csr.moveToFirst();
                    do {
                        pubID = dbAdapter.dbGetString(csr, "RELEVENTTOPUB");
                        lPubId = Long.parseLong(pubID);
                        eventID = Integer.parseInt(dbAdapter.dbGetString(csr, "EVENTID"));
                        attachEventIDs.add(eventID);
                        eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
                        eventNames.add(eventName);
                        imgData = dbAdapter.dbGetString(csr, "IMAGEDATA");
                        eventImgs.add(imgData);
                        dType = dbAdapter.dbGetString(csr, "DIAGRAMTYPE");
                        diagramType.add(dType);
                        csr2 = dbAdapter.fetchPubByPubID(lPubId);
                        String pubName = dbAdapter.dbGetString(csr2, "PUBTITLE");
                        attachNames.add(pubName);
                        csr2.close();
                        Log.v("PanicActivity", "getting eventID: " + eventID + ", event Name: " + eventName + ", pubID: " + lPubId + ", PubTitle: " + pubName + ", diagramType: " + dType + ", and pubImg: " + imgData);
                    } while (csr.moveToNext());
                }
            }
        }
        // Closed once loading is done; the lists already hold copies of the strings the adapter
        // needs.
        csr.close();
        dbAdapter.close();

        // The adapter is set only when rows exist. With none the list stays empty, so the click
        // listener never fires.
        if (eventNames.size() > 0) {
            AttachListAdapter adapter1 = new AttachListAdapter(this, attachNames, eventNames, eventImgs, Lato);
            attach_list.setAdapter(adapter1);
        }

        attach_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position indexes the same parallel lists that built the row.
                String sEventId = attachEventIDs.get(position).toString();

                cDiaType = diagramType.get(position).toString();
                Log.v("AttachmentActivity", "diagram type is " + cDiaType);
                displayDiagram(sEventId);
            }
        });

        // setup return to home screen button functionality
        btnBack = (ImageButton) findViewById(R.id.backToMain);

        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                // return to home screen button functionality
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    finish();
                }
            });
        }

    }

    /**
     * Does nothing when the diagram type is null or empty.
     */
    private void displayDiagram(String EventID){

        if(cDiaType != null && cDiaType.length() > 0) {

            if (cDiaType.equals("pdf")) {

                //pull PDF from database and write it to a file for the PDF viewer

                InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
                dbAdapter.open();

                // The event id arrives as text and is parsed back to a long for the database
                // lookup.
                long aEventId = Long.parseLong(EventID);

                byte[] diagramData = dbAdapter.getDiagramPDF(aEventId);

                try {

                    String cacheDir = getCacheDir().getPath();

                    // A fixed file name, so each PDF opened replaces the previous one.
                    // createNewFile does nothing if the file already exists, and FileOutputStream
                    // truncates it.
                    File myFile = new File(cacheDir + "/icoDiagram.pdf");
                    myFile.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    // The finally block closes the stream even when the write throws.
                    try {
                        fOut.write(diagramData);
                    } finally {
                        fOut.close();
                    }

                    if (myFile.exists()) {
                        // getUriForFile throws IllegalArgumentException if the cache directory
                        // isn't covered by the provider's configured paths.
                        Uri path = FileProvider.getUriForFile(this, PACKAGE_NAME, myFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Grants the viewer read access to the content URI, since the file sits in
                        // this app's private cache.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("No PDF Viewer Installed");
                            builder.setMessage("A PDF viewer could not be located on this device.");
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            };
                            builder.setPositiveButton("OK", listener);
                            AlertDialog dlg = builder.create();
                            dlg.show();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "The PDF could not be saved on this device.", Toast.LENGTH_LONG).show();
                }

                // Runs after both the success and IOException paths, since the catch doesn't
                // rethrow.
                dbAdapter.close();

            } else {
                // Non-PDF diagrams are passed on as the event id string.
                Intent intent = new Intent(this, DiagaramActivity.class);
                intent.putExtra("EventID", EventID);
                startActivity(intent);
            }
        }
    }
}
