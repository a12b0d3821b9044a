/*
 * Shows the stored phone numbers in a list and routes the user to add, edit or delete them.
 * onResume reloads every row from PhoneNoDbHelper and installs a fresh PhoneNoListAdapter, so
 * changes made on the add or edit screens appear on return. The adapter reads the shared listData
 * and writes numOfPhone whenever the list asks for its count; the add button reads that count to
 * cap entries at ten. A row tap, the row's edit button and the first long-press item each start
 * PhoneNoEditActivity with the same extras, while the second item confirms and deletes. Back
 * either finishes or switches the parent tab host to the keypad tab, depending on the FROM extra.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.model.PhoneNo;
import com.obmemex.mobile.ifmc.sqlite.PhoneNoDbHelper;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class PhoneNoListActivity extends Activity {
	private ListView listView;
	private Button addButton;
	/**
	 * Shared by the adapter and every row listener; replaced on each onResume and never null after
	 * it.
	 */
	List<PhoneNo> listData;
	/**
	 * Set by the adapter's getCount, so it stays 0 until the list has first drawn.
	 */
	private int numOfPhone = 0;

	/**
	 * Application context, used only for string lookups in the long-press menu; the dialogs are
	 * built on the activity instead.
	 */
	protected Context ctx = null;
	SharedPreferences sp = null;
	String currentMode = null;
	
	/**
	 * The "FROM" intent extra; "MORE", in any case, makes back finish this screen.
	 */
	String from = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this.getApplicationContext();
		
		AppUtil.hideTitle(this);
		this.setContentView(R.layout.phone_no_list);
		listView = (ListView) findViewById(R.id.phone_no_list_listview);
		addButton = (Button) findViewById(R.id.phone_no_list_add);
	
		from = this.getIntent().getStringExtra("FROM");
		if( !Constants.release )
			Log.d("IFMC","from = " + from);
		
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With 9 stored rows the add screen opens; with 10, getCount has set numOfPhone to
				// 10 and the maximum alert shows instead.
				if(numOfPhone<10){
					Intent intent = new Intent(PhoneNoListActivity.this,
							PhoneNoAddActivity.class);
					startActivity(intent);
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNoListActivity.this);
					builder.setMessage(PhoneNoListActivity.this.getResources().getString(R.string.phone_number_list_maximum));
					builder.setPositiveButton("OK", null);
					builder.create().show();
				}
			}
		});

	}

	/**
	 * Runs on first start and on every return from the add or edit screens, so the list always
	 * reflects the table.
	 */
	protected void onResume() {
		super.onResume();
		listData = PhoneNoDbHelper.queryAll(PhoneNoListActivity.this);
		// A null result is treated as an empty list so getCount and getView do not throw.
		if ( listData == null ){
			listData = new ArrayList<PhoneNo>();
		}
		listView.setAdapter(new PhoneNoListAdapter(PhoneNoListActivity.this));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Both branches consume the back key; the else branch requires this activity to sit
			// inside a TabActivity that has a tab tagged "keypad".
			if (from != null && from.equalsIgnoreCase("MORE")){
				finish();
				return true;
			}
			else{
				((TabActivity) this.getParent()).getTabHost().setCurrentTabByTag(
						"keypad");
				return true;
			}
	     }else{
	    	 return super.onKeyDown(keyCode, event);
	     }
	}
	
	public class PhoneNoListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public PhoneNoListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Side effect: keeps the activity's count in step with the data the add button checks.
			numOfPhone = listData.size();
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag; the listeners below are set on every
			// call so a reused view acts on its new position.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.phone_no_list_item,
						null);
				holder.phoneNumber = (TextView) convertView.findViewById(R.id.phone_no_list_item_phone_number);
				holder.description = (TextView) convertView.findViewById(R.id.phone_no_list_item_description);
				holder.editBtn = (Button) convertView.findViewById(R.id.phone_no_list_item_phone_edit_btn);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			convertView.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Same extras as the edit button and the long-press edit item; the edit screen
					// reads phone_number, description and id.
					Intent intent = new Intent(PhoneNoListActivity.this, PhoneNoEditActivity.class);
					intent.putExtra("action_type", "numberlist_edit_phone_number");
					intent.putExtra("phone_number", listData.get(position).getPhoneNumber());
					intent.putExtra("description", listData.get(position).getDescription());
					intent.putExtra("id", listData.get(position).getId());
					PhoneNoListActivity.this.startActivity(intent);
				}
			});

            convertView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(PhoneNoListActivity.this);
					String[] editAndDeleteArgs = new String[] {
							ctx.getString(R.string.phone_number_list_edit), ctx.getString(R.string.phone_number_list_delete)};
					
					DialogInterface.OnClickListener editAlertDialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int button) {
							// Index 0 and 1 follow the order of editAndDeleteArgs: edit, then
							// delete.
							if(button == 0) {
								Intent intent = new Intent(PhoneNoListActivity.this, PhoneNoEditActivity.class);
								intent.putExtra("action_type", "numberlist_edit_phone_number");
								intent.putExtra("phone_number", listData.get(position).getPhoneNumber());
								intent.putExtra("description", listData.get(position).getDescription());
								intent.putExtra("id", listData.get(position).getId());
								PhoneNoListActivity.this.startActivity(intent);
							} else if (button == 1) {
								new AlertDialog.Builder(PhoneNoListActivity.this).setMessage(R.string.common_delete_prompt)
								.setPositiveButton(
										R.string.common_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Deletion only happens after the confirmation
												// dialog's OK; "no" simply closes it.
												if (PhoneNoDbHelper.delete(
														PhoneNoListActivity.this, listData
																.get(position)
																.getId())) {
													// Calling onResume directly requeries and rebuilds
													// the adapter, so the deleted row disappears and
													// numOfPhone drops.
													onResume();
												}
											}
										})
								.setNegativeButton(
										R.string.common_no, null).create().show();

							}
						}
					};
					
					builder.setItems(editAndDeleteArgs, editAlertDialogListener);
					builder.create().show();
					return true;
				}
            	
            });

			holder.phoneNumber.setText(listData.get(position).getPhoneNumber());
			// A null or empty description is shown as "---" so the row never looks blank.
			if(AppUtil.isNullOrEmpty(listData.get(position).getDescription())){
				holder.description.setText("---");
			}else{
				holder.description.setText(listData.get(position)
						.getDescription());
			}
			holder.editBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PhoneNoListActivity.this, PhoneNoEditActivity.class);
					intent.putExtra("action_type", "numberlist_edit_phone_number");
					intent.putExtra("phone_number", listData.get(position).getPhoneNumber());
					intent.putExtra("description", listData.get(position).getDescription());
					intent.putExtra("id", listData.get(position).getId());
					PhoneNoListActivity.this.startActivity(intent);
				}
			});

			return convertView;
		}

	}
	
	/**
	 * Caches one row's child views so recycled rows skip repeated findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView phoneNumber;
		public TextView description;
		public Button editBtn;
	}

}
