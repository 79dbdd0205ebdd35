/*
 * Shows a place's details from a PlaceModel passed as JSON in the "bean_data" extra. onCreate
 * parses it with Gson, fills the title, city, likes, address, website and phone views, and wires
 * taps: the phone dials through callNumber, the address opens a map query at the place's
 * coordinates labelled with its name, and the website opens through openUrl.
 */
package com.eldevex.envy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eldevex.envy.R;
import com.eldevex.envy.models.PlaceModel;
import com.google.gson.Gson;

public class PlaceDetailPopup extends CustomFontActivity
{

	@Override
	protected TOP_NAVBAR_BEHAVIOUR getNavbarBehaviour()
	{
		return TOP_NAVBAR_BEHAVIOUR.CLOSE;
	}

	@Override
	protected boolean transparentNavbar()
	{
		return true;
	}

	@Override
	protected String customNavbarText()
	{
		return null;
	}

	PlaceModel place = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_detail_popup);
		Gson gson = new Gson();
		String modelInStr = getIntent().getStringExtra("bean_data");
		// place is only set when the extra holds non-empty text.
		if (modelInStr != null && modelInStr.length()>0)
			place = gson.fromJson(modelInStr, PlaceModel.class);

		TextView title = (TextView) findViewById(R.id.title);
		TextView desc = (TextView) findViewById(R.id.desc);
		TextView city = (TextView) findViewById(R.id.city);
		TextView follow = (TextView) findViewById(R.id.follow);
		TextView url = (TextView) findViewById(R.id.url);
		TextView address = (TextView) findViewById(R.id.address);
		TextView phone = (TextView) findViewById(R.id.phone);

		title.setText(place.getName());
		phone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				callNumber(place.getPhone());
			}
		});
		findViewById(R.id.address).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a 0,0 centre the map app searches the query; for latitude 40.7, longitude
				// -74.0 and name "Cafe A" the URI is "geo:0,0?q=40.7,-74.0 (Cafe%20A)", the name
				// encoded so spaces cannot break it.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:0,0?q="+place.getAddress().getCoordinates().getLatitude()+","+place.getAddress().getCoordinates().getLongitude()+" ("+Uri.encode(place.getName())+")"));
				startActivity(intent);
			}
		});
		desc.setText("");
		url.setText(place.getWebsite());
		findViewById(R.id.url).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openUrl(place.getWebsite());
			}
		});
		// The city line reads "City, State", and the address line prefixes the first street line
		// to the same text.
		city.setText(place.getAddress().getCity()+", "+place.getAddress().getState());
		follow.setText(place.getNumLikes()+" likes");
		address.setText(place.getAddress().getStreet1() +" "+   place.getAddress().getCity()+", "+place.getAddress().getState());
		phone.setText(place.getPhone());
	}
}
