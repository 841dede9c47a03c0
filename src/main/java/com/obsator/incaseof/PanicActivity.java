package com.obsator.incaseof;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obsator.incaseofcrisis.R;

import java.util.ArrayList;

/**
 * Lists the alert-type special events of all publications and opens EventDetailActivity for the
 * one tapped.
 */
public class PanicActivity extends AppCompatActivity {

	private ImageButton btnBack;
	private ArrayList eventNames;
	private ArrayList alertEventIds;
	private ArrayList pubNames;
	private ArrayList pubImgs;
	private ListView panic_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_panic);

		//parallel lists for the alerts and the pubs they go with
		pubNames = new ArrayList();
		alertEventIds = new ArrayList();
		eventNames = new ArrayList();
		pubImgs = new ArrayList();
		Typeface Lato = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");

		panic_list = (ListView) findViewById(R.id.panic_listview);

		InCaseOfDbAdapter dbAdapter = new InCaseOfDbAdapter(this);
        dbAdapter.open();

		//This call gives me all the panic alerts no matter what pub they come from
		Cursor csr = dbAdapter.specialEventsByEventType("A");
		int noEvents = csr.getCount();
		int panicEvents = 0;
		if (csr != null) {
			if (noEvents > 0) {
				for (csr.moveToFirst(); !csr.isAfterLast(); csr.moveToNext()) {
					// Only events whose description is longer than 60 characters are shown.
					// Shorter ones count in noEvents but not in panicEvents.
					if (dbAdapter.dbGetString(csr, "EVENTDESCRIPTION").length() > 60) {
						//gets the pubId
						String pubID = dbAdapter.dbGetString(csr, "RELEVENTTOPUB");
						//makes the pubId into a long
						Long lPubId = Long.parseLong(pubID);
						//gets the alerts eventId (which is an int)
						int eventID = Integer.parseInt(dbAdapter.dbGetString(csr, "EVENTID"));
						//Adds the eventId to a list of alerts
						alertEventIds.add(eventID);
						//Gets the alert Name
						String eventName = dbAdapter.dbGetString(csr, "EVENTNAME");
						//Adds the event Name to a list of alert names
						eventNames.add(eventName);
						//Looks up the pub by its pubId
						Cursor csr2 = dbAdapter.fetchPubByPubID(lPubId);
						//Adds the pubNames to a list pubNames
						String pubName = dbAdapter.dbGetString(csr2, "PUBTITLE");
						pubNames.add(pubName);
						//Grabs the Image data of these pubs into a list of pubs
						String imgData = dbAdapter.dbGetString(csr2, "IMAGEDATA");
						pubImgs.add(imgData);
						//only counts the non-blank panic events
						panicEvents++;
						csr2.close();
					}
				}
			}
			//These results only get sent to logcat.
			Log.v("PanicActivity", "Number of Panic Events is " + noEvents + " but number of non-blank panic events is " + panicEvents);
		}
		csr.close();
        dbAdapter.close();

		// The adapter is set only when at least one alert qualifies; otherwise the list stays
		// empty.
		if (pubNames.size() > 0) {
			PanicListAdapter adapter1 = new PanicListAdapter(this, pubNames , pubImgs, Lato);
			panic_list.setAdapter(adapter1);
		}

		panic_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position also indexes eventNames and alertEventIds, because they were filled
				// in the same order as pubNames.
				String sPosition = Integer.toString(position);
				//Turns almost everything into a string that I need to pass to the next window.
				String pubName = panic_list.getItemAtPosition(position).toString();
				String eventName = eventNames.get(position).toString();
				String eventId = alertEventIds.get(position).toString();
				Intent intent = new Intent(PanicActivity.this, EventDetailActivity.class);
				// Extras are added only when they are not empty.
				if (eventId.length() > 0) {intent.putExtra("EventID",eventId);}
				if (eventName.length() > 0) {intent.putExtra("eventName", eventName);}
				intent.putExtra("PubTitle","Alert");
				intent.putExtra("comingFrom","PanicActivity");
				intent.putExtra("topBarColor", "ICCOrange");
				Log.v("MainActivity", "Going to EventDetail with an alert:  "+eventId+", "+eventName);
				startActivity(intent);
				// This is the log of the 4 items i'm grabbing from this list of alerts
				Log.v("PanicActivity", "position is "+sPosition+" trying to get name "+ pubName + " and trying to get name "+eventName+" get this id "+eventId);
			}
		});

		btnBack = (ImageButton) findViewById(R.id.backToMain);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PanicActivity.this.onBackPressed();
					PanicActivity.this.finish();
				}
			});
		}

	}
}
