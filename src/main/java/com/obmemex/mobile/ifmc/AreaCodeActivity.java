/*
 * Lists the area codes of the country whose prefix arrives in the "prefix" extra, lets the user
 * narrow the list by typing, and returns the chosen full dialling prefix. onCreate loads the codes
 * from CountryCodeHandler, turns each into a map with "prefix" and "name" entries for a
 * SimpleAdapter, and wires the search box to that adapter's filter. A tap on a row reads the code
 * shown in that row, puts the country prefix in front of it, and returns it under "prefix" with
 * RESULT_OK.
 */
package com.obmemex.mobile.ifmc;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AreaCodeActivity extends ListActivity {
	private EditText searchField = null;
	private CountryCodeHandler handle = null;
	/**
	 * Country prefix from the launching intent; every value this screen returns starts with it.
	 */
	private String selectedCountryCode = null;
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.area_code);

		Bundle mBundle = this.getIntent().getExtras();
		this.selectedCountryCode = mBundle.getString("prefix");

		// Closes the screen when the caller passed no country prefix or an empty one.
		if (this.selectedCountryCode == null || this.selectedCountryCode.length() == 0) {
			this.finish();
		}

		handle = CountryCodeHandler.getInstance(AreaCodeActivity.this);
		listview = this.getListView();

		searchField = (EditText) findViewById(R.id.area_code_search_box);

		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				// Each edit re-filters the whole list with the full current text, using
				// SimpleAdapter's built-in filter; a country without area codes has no list.
				if (!Constants.release)
					Log.d("IFMC", "afterTextChanged , text = " + et.toString());

				if (listview.getAdapter() != null)
					((SimpleAdapter) listview.getAdapter()).getFilter().filter(et.toString());
			}
		});

		// A null result means the country has no area codes, so no adapter is set and the list
		// stays empty.
		ArrayList<AreaCode> areaCodeList = handle.getAreaCodes(selectedCountryCode);

		if (areaCodeList != null) {

			ArrayList<String> areaCodeTempList = new ArrayList<String>();
			ArrayList<String> prefixTempList = new ArrayList<String>();

			for (AreaCode areaCode : areaCodeList) {
				areaCodeTempList.add(areaCode.getAreaName());
				prefixTempList.add(areaCode.getCode());
			}

			// The two arrays share an index, so element i of each comes from the same AreaCode.
			String[] from_list = areaCodeTempList.toArray(new String[areaCodeTempList.size()]);
			String[] key_list = prefixTempList.toArray(new String[prefixTempList.size()]);

			String[] from = new String[] { "prefix", "name" };
			int[] to = new int[] { R.id.area_code_item_prefix, R.id.area_code_item_name };

			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

			// Both values are trimmed, so a code " 20" with name "Area A " becomes the row "20" /
			// "Area A".
			for (int i = 0; i < from_list.length; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("prefix", key_list[i].trim());
				map.put("name", from_list[i].trim());
				fillMaps.add(map);
			}

			// The "prefix" and "name" keys map to the row's two text views, and the adapter's
			// filter matches on these map values.
			SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.area_code_item, from, to);

			getListView().setAdapter(adapter);
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Reading the code from the tapped row's text keeps the result tied to the visible row
		// even after filtering has reordered the list.
		TextView txt = (TextView) v.findViewById(R.id.area_code_item_prefix);

		String prefixCode = txt.getText().toString();

		prefixCode = prefixCode.trim();
		// For country "44" and row code "20" the returned prefix is "4420".
		prefixCode = this.selectedCountryCode + prefixCode;

		if (!Constants.release)
			Log.d("IFMC", "rtnPrefix =" + prefixCode);

		Intent i = new Intent();
		i.putExtra("prefix", prefixCode);
		setResult(RESULT_OK, i);

		this.finish();

	}

}
