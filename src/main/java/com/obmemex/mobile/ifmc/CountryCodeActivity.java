/*
 * Shows a searchable list of country names with their dialing prefixes and hands the chosen prefix
 * back through the activity result. Rows come from the shared CountryCodeHandler, and typing in
 * the search box filters the list adapter. Tapping a row either returns that prefix at once or,
 * when the handler has area codes for it, opens AreaCodeActivity with request code 1003 and passes
 * an OK result from it back up the same way.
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
import java.util.Map;

public class CountryCodeActivity extends ListActivity {
	
	private ListView listview;
	
	private EditText searchField = null;
	
	/**
	 * Kept from onCreate so that row clicks can ask whether the tapped prefix has area codes.
	 */
	private CountryCodeHandler handle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_code);
		handle = CountryCodeHandler.getInstance(this);
		listview = getListView();
		
		searchField = (EditText)findViewById(R.id.country_code_search_box);
		// The listener looks up the adapter on each edit, not when it is added, so setting the
		// adapter at the end of onCreate is enough.
		searchField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!(Constants.release))Log.d("IFMC","afterTextChanged , text = " + s.toString());
				((SimpleAdapter)listview.getAdapter()).getFilter().filter(s.toString());
			}
		});
		
		// Returns the same singleton as handle; names and codes are split into two lists with
		// matching indexes.
		ArrayList<CountryCode> countryCodes = CountryCodeHandler.getInstance(this).getCountryCodes();
		ArrayList<String> countryNameArr = new ArrayList<String>();
		ArrayList<String> countryCodeArr = new ArrayList<String>();
		
		for(CountryCode countryCode:countryCodes){
			
			countryNameArr.add(countryCode.getCountryName());
			countryCodeArr.add(countryCode.getCode());
		
			if(!(Constants.release))Log.d("IFMC",countryCode.getCountryName());
		}
		
		// Both arrays have the same length because each loop pass adds one entry to each list.
		String[] country_names = countryNameArr.toArray(new String[countryNameArr.size()]);
		String[] country_codes = countryCodeArr.toArray(new String[countryCodeArr.size()]);
		
		// The keys and view ids pair up by position, so "prefix" fills the prefix view and "name"
		// fills the name view.
		final String[] from = { "prefix", "name" };
	    final int[] to = { R.id.country_code_item_prefix,R.id.country_code_item_name};
	    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			
		for(int index = 0; index < country_names.length; index++) {
		    HashMap<String, String> item = new HashMap<String, String>();
		    // Surrounding whitespace from the resource strings is trimmed, so a code " +1 " is
		    // stored and later returned as "+1".
		    item.put("prefix",country_codes[index].trim());
		    item.put("name", country_names[index].trim());
		    data.add(item);
		}
		
		SimpleAdapter adapterWithPrefix = new SimpleAdapter(this, data, R.layout.country_code_item, from, to);
		listview.setAdapter(adapterWithPrefix);
	    
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if(!(Constants.release))Log.d("IFMC","position = " + position + ",id=" + id);
		
		// The prefix is read from the tapped row's own view, not by position, so the right row is
		// used even when the list is filtered.
		String pressed = ((TextView) v.findViewById(R.id.country_code_item_prefix)).getText().toString();
		
		if(!(Constants.release))Log.d("IFMC","pressed = "+pressed);
		
		Intent data = new Intent();
		
		// A null lookup means this prefix has no area codes, so it is returned directly in the
		// else branch.
		if(handle.getAreaCodes(pressed) != null) {
			data = new Intent(this,AreaCodeActivity.class);
			data.putExtra("prefix", pressed);
			// The request code is not checked in onActivityResult, which handles any result the
			// same way.
			startActivityForResult(data,1003);
		}else {
			data.putExtra("prefix", pressed);
			setResult(RESULT_OK,data);
			finish();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(!(Constants.release))Log.d("IFMC","resultCode = "+resultCode);
		
		// Only an OK result is passed back; any other result leaves this list open. An OK result
		// must carry a "prefix" extra, or getExtras() or getString fails.
		if(resultCode == RESULT_OK) {
			Intent retData = new Intent();
			retData.putExtra("prefix", data.getExtras().getString("prefix"));
			setResult(RESULT_OK ,retData);
			finish();
		}
	}

}
