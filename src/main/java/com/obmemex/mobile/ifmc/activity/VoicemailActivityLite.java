/*
 * Each task that reaches the mailbox first checks the data connection. It then opens a fresh IMAPS
 * Store through connect, closes it in finally, and turns any failure into a string resource id
 * that onPostExecute shows. LoadListTask runs on every resume and after a successful delete; it
 * fills rows keyed by Constants fields into voicemailListData, the list behind the adapter.
 * Selecting a row sets selected, which the panel buttons act on. DownloadTask caches the audio
 * file name in that row and hands it to play, and the player state then drives the play button.
 * Every call-back goes through dial, which routes the number to the keypad tab or back to the
 * caller.
 */
package com.obmemex.mobile.ifmc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.mobile.ifmc.DialPadActivity;
import com.obmemex.mobile.ifmc.R;
import com.obmemex.mobile.ifmc.api.DataManipulate;
import com.obmemex.mobile.ifmc.util.AppUtil;
import com.obmemex.mobile.ifmc.util.Constants;
import com.obmemex.mobile.ifmc.util.ContactUtilBridge;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;

/**
 * The voicemail tab of both tab hosts, also opened for a result from More's voicemail row. It lists
 * the messages of the profile's mailbox (netServerAddr, netEmail, netEmailPwd) over IMAP. A tapped
 * message opens the player panel: play its recording, call the sender back, open or add the
 * sender's contact, delete it.
 */
public class VoicemailActivityLite extends Activity {
	/** VoicemailContactDetailsActivity; its picked number is dialled like a call back. */
	static final int REQUEST_CONTACT_DETAILS = 1001;

	private ListView voicemailList;
	private VoicemailAdapter adapter;
	/**
	 * This is the player panel; select shows it and each reload hides it.
	 */
	private View selectPanel;
	private TextView selectPanelText;
	private TextView timeDateView;
	private ImageButton playButton;
	private View contactInfoButton;
	private View addContactButton;

	private DataManipulate dataManipulate;
	/**
	 * The adapter is given this very list, so a reload clears and refills it in place rather than
	 * replacing it.
	 */
	private ArrayList<HashMap<String, String>> voicemailListData = new ArrayList<HashMap<String, String>>();
	/** The message shown in the player panel, or null. */
	private HashMap<String, String> selected = null;
	/**
	 * A null player means nothing is prepared for the selected message; the play button then
	 * downloads, and otherwise it toggles pause.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * The running list read is kept so onPause can cancel it.
	 */
	private LoadListTask loadListTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ifmc_voicemail);
		dataManipulate = new DataManipulate(this);

		voicemailList = (ListView) findViewById(R.id.voicemail_list);
		selectPanel = findViewById(R.id.voicemail_select_panel);
		selectPanelText = (TextView) findViewById(R.id.voicemail_select_panel_text);
		timeDateView = (TextView) findViewById(R.id.voicemail_time_date);
		playButton = (ImageButton) findViewById(R.id.voicemailButton);
		contactInfoButton = findViewById(R.id.voicemail_contact_info);
		addContactButton = findViewById(R.id.voicemail_addcontact);

		adapter = new VoicemailAdapter();
		voicemailList.setAdapter(adapter);
		voicemailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match voicemailListData, since the adapter is backed by it.
				select(voicemailListData.get(position));
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer == null) {
					new DownloadTask().execute(selected);
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playButton.setImageResource(R.drawable.btn_vm_play);
				} else {
					mediaPlayer.start();
					playButton.setImageResource(R.drawable.btn_vm_pause);
				}
			}
		});

		findViewById(R.id.voicemail_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sender's number is the local part of the From address, taken in
				// LoadListTask.
				selectedNumberForCall(selected.get(Constants.voicemailAddress));
			}
		});
		contactInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = selected.get(Constants.voicemailAddress);
				Intent intent = new Intent(VoicemailActivityLite.this, VoicemailContactDetailsActivity.class);
				intent.putExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_INTENT_LOOKUP_KEY,
						ContactUtilBridge.getInstance().getLocalContactLookupkey(VoicemailActivityLite.this, number));
				intent.putExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_INTENT_CONTACT_ID,
						Long.parseLong(ContactUtilBridge.getInstance().getLocalContactID(VoicemailActivityLite.this, number)));
				startActivityForResult(intent, REQUEST_CONTACT_DETAILS);
			}
		});
		addContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, selected.get(Constants.voicemailAddress));
				startActivity(intent);
			}
		});
		findViewById(R.id.voicemail_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is captured now, so a reload or a new selection while the dialog is
				// up does not change which one gets deleted.
				final HashMap<String, String> message = selected;
				new AlertDialog.Builder(VoicemailActivityLite.this)
						.setMessage(R.string.imap_delete_confirm)
						.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new DeleteTask().execute(message);
							}
						})
						.setNegativeButton(R.string.common_no, null)
						.create().show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening the voicemail counts as seeing what the push notifications announced: the tab
		// hosts hide the NEW badge on this broadcast.
		dataManipulate.setHaveVMNoti("FALSE");
		dataManipulate.setHaveFaxNoti("FALSE");
		sendBroadcast(new Intent(Constants.INTENT_ALERT_UPDATE_NOTI_BADGE));

		// The mailbox is read again on every resume, so new messages show when the tab comes back.
		loadListTask = new LoadListTask();
		loadListTask.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadListTask != null) {
			// cancel(false) lets a running read finish but skips its onPostExecute, so a paused
			// tab's views are not refilled. stopPlayer releases the player so audio does not go on
			// in the background.
			loadListTask.cancel(false);
		}
		loadListTask = null;
		stopPlayer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The details screen returns the picked number only in a call mode.
		if (requestCode == REQUEST_CONTACT_DETAILS && resultCode == RESULT_OK && data != null) {
			dial(data.getStringExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_RESULT_NUMBER));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As a tab, Back switches to the keypad tab like the other tabs; opened from More it leaves.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			((TabActivity) getParent()).getTabHost().setCurrentTabByTag("keypad");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void select(HashMap<String, String> message) {
		// The old player is released first, so the play button for the new message starts from its
		// own download.
		stopPlayer();
		selected = message;
		String sender = message.get(Constants.voicemailSender);
		selectPanelText.setText(sender != null ? sender : message.get(Constants.voicemailAddress));
		timeDateView.setText(message.get(Constants.voicemailDate) + " " + message.get(Constants.voicemailTime));
		// A sender in the contacts can be opened there; any other can be added.
		contactInfoButton.setVisibility(sender != null ? View.VISIBLE : View.GONE);
		addContactButton.setVisibility(sender != null ? View.GONE : View.VISIBLE);
		selectPanel.setVisibility(View.VISIBLE);
	}

	private void selectedNumberForCall(String number) {
		String modeOfSelection = getSharedPreferences("com.obmemex.mobile.ifmc", MODE_PRIVATE)
				.getString("modeOfSelection", "MODE_NONE");
		// Only the call-back and internet-call modes can dial; any other value, including the
		// default when the key is missing, shows a notice instead.
		if (modeOfSelection.equals("MODE_CALL_BACK") || modeOfSelection.equals("MODE_INTERNET_CALL")) {
			dial(number);
		} else {
			showMessage(R.string.imap_call_not_in_mode);
		}
	}

	/**
	 * As a tab, the keypad tab dials the number from DialPadActivity.resumeBundle. Opened from More,
	 * the number goes back to More, which does the same.
	 */
	private void dial(String number) {
		if (!Constants.release)
			Log.d("IFMC", "Voicemail dial " + number);
		// getParent is non-null only when this activity is embedded in a tab host.
		if (getParent() != null) {
			DialPadActivity.resumeBundle = new Bundle();
			DialPadActivity.resumeBundle.putString("from", VoicemailActivityLite.class.getSimpleName());
			DialPadActivity.resumeBundle.putString("action", "dial");
			DialPadActivity.resumeBundle.putString("number", number);
			((TabActivity) getParent()).getTabHost().setCurrentTabByTag("keypad");
		} else {
			Intent data = new Intent();
			data.putExtra(VoicemailContactDetailsActivity.CONTACT_DETAILS_RESULT_NUMBER, number);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void showMessage(int message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.common_ok, null).create().show();
	}

	/**
	 * Off the UI thread (the Wi-Fi probe goes out): the given message when there is no data
	 * connection, or when it is 3G and the user has not allowed 3G, else 0.
	 */
	private int connectionProblem(int withoutConnection, int notAllow3G) {
		// The checks run in order, so no connection wins over the 3G message. On 3G with
		// getAllow3GClient() "NO" this returns notAllow3G; on any other connection it returns 0
		// whatever that setting is.
		if (!AppUtil.hasDataConnection(this)) {
			return withoutConnection;
		}
		if (AppUtil.getDataConnectionStatus(this) == AppUtil.DATA_CONNECTION_3G
				&& dataManipulate.getAllow3GClient().equals("NO")) {
			return notAllow3G;
		}
		return 0;
	}

	private Store connect() throws MessagingException {
		Properties props = new Properties();
		// Both limits are in milliseconds, so a dead server fails the task after about 10 s
		// instead of hanging it.
		props.put("mail.imaps.connectiontimeout", "10000");
		props.put("mail.imaps.timeout", "10000");
		Store store = Session.getInstance(props).getStore("imaps");
		store.connect(dataManipulate.getNetServerAddr(), dataManipulate.getNetEmail(), dataManipulate.getNetEmailPwd());
		return store;
	}

	private static void close(Store store) {
		// Close errors are only logged: this runs in finally blocks, where a throw would replace
		// the task's result.
		try {
			if (store != null) {
				store.close();
			}
		} catch (MessagingException e) {
			if (!Constants.release)
				Log.d("IFMC", "Voicemail close: " + e);
		}
	}

	private void play(String fileName) {
		mediaPlayer = new MediaPlayer();
		try {
			// The player is prepared synchronously on the UI thread from the cached file. On
			// failure the player is released and imap_vm_not_available is shown.
			mediaPlayer.setDataSource(fileName);
			mediaPlayer.prepare();
		} catch (IOException e) {
			stopPlayer();
			showMessage(R.string.imap_vm_not_available);
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends the player is released, so the next tap goes through
				// DownloadTask again, which finds the cached file and replays it without going
				// online.
				stopPlayer();
			}
		});
		mediaPlayer.start();
		playButton.setImageResource(R.drawable.btn_vm_pause);
	}

	private void stopPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The button is reset even with no player, so select and onPause always leave it showing
		// play.
		playButton.setImageResource(R.drawable.btn_vm_play);
	}

	/** Reads the inbox, newest first; the result is the message to show, or 0. */
	private class LoadListTask extends AsyncTask<Void, Void, Integer> {
		private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		@Override
		protected Integer doInBackground(Void... v) {
			int problem = connectionProblem(R.string.imap_without_connection, R.string.imap_not_allow_3g_data);
			if (problem != 0) {
				return problem;
			}
			Store store = null;
			try {
				store = connect();
				Folder inbox = store.getFolder("INBOX");
				// The folder is opened read-only so listing never changes flags; only DownloadTask
				// marks a message seen.
				inbox.open(Folder.READ_ONLY);
				Message[] messages = inbox.getMessages();
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add(UIDFolder.FetchProfileItem.UID);
				// One batched fetch of envelope, flags and UID for every message avoids a server
				// round trip per message in the loop below.
				inbox.fetch(messages, fp);
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				// The loop walks from the last index because IMAP numbers the newest message
				// highest, so the list comes out newest first.
				for (int i = messages.length - 1; i >= 0; i--) {
					Message m = messages[i];
					InternetAddress from = (InternetAddress) m.getFrom()[0];
					HashMap<String, String> row = new HashMap<String, String>();
					// The UID is the row's identity: DownloadTask and DeleteTask reopen the folder
					// and find the message by it, because sequence numbers shift when messages are
					// deleted.
					row.put(Constants.voicemailUid, String.valueOf(((UIDFolder) inbox).getUID(m)));
					row.put(Constants.voicemailFromField, from.toString());
					// The voicemail system sends from the caller's number at its domain.
					row.put(Constants.voicemailAddress, from.getAddress().split("@")[0]);
					row.put(Constants.voicemailDate, dateFormat.format(m.getSentDate()));
					row.put(Constants.voicemailTime, timeFormat.format(m.getSentDate()));
					row.put(Constants.voicemailSize, Formatter.formatShortFileSize(VoicemailActivityLite.this, m.getSize()));
					// This is stored as the text "true" or "false", and the adapter compares it
					// against "true".
					row.put(Constants.voicemailUnseen, String.valueOf(!m.isSet(Flags.Flag.SEEN)));
					list.add(row);
				}
				inbox.close(false);
			} catch (AuthenticationFailedException e) {
				// AuthenticationFailedException is a MessagingException, so it is caught first to
				// get its own message.
				return R.string.imap_login_fail;
			} catch (MessagingException e) {
				if (!Constants.release)
					Log.d("IFMC", "Voicemail list: " + e);
				return R.string.imap_connection_server_fail;
			} finally {
				close(store);
			}
			// An empty inbox is reported as a message too, yet the empty list still replaces the
			// old one in onPostExecute.
			return list.isEmpty() ? R.string.imap_zero_message : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			for (HashMap<String, String> row : list) {
				// Names are looked up on the UI thread after the read; the adapter and select
				// treat a null name as a sender outside the contacts.
				row.put(Constants.voicemailSender, ContactUtilBridge.getInstance()
						.getLocalDisplayName(VoicemailActivityLite.this, row.get(Constants.voicemailAddress)));
			}
			// On a failure the list is empty, so the tab shows no rows. Selection and panel are
			// reset because the old selected row is no longer in the list.
			voicemailListData.clear();
			voicemailListData.addAll(list);
			adapter.notifyDataSetChanged();
			selected = null;
			selectPanel.setVisibility(View.GONE);
			if (result != 0) {
				showMessage(result);
			}
		}
	}

	/** Saves the message's audio attachment (once) and plays it; reading it marks it seen. */
	private class DownloadTask extends AsyncTask<HashMap<String, String>, Void, Integer> {
		private HashMap<String, String> message;
		private String fileName;

		@Override
		protected Integer doInBackground(HashMap<String, String>... messages) {
			message = messages[0];
			fileName = message.get(Constants.voicemailFileName);
			// A file name already in the row means the audio was saved earlier, so it is played
			// without any connection check or download.
			if (fileName != null) {
				return 0;
			}
			int problem = connectionProblem(R.string.imap_without_connection_downlaod, R.string.imap_not_allow_3g_data_downlaod);
			if (problem != 0) {
				return problem;
			}
			Store store = null;
			try {
				store = connect();
				Folder inbox = store.getFolder("INBOX");
				// The folder is opened read-write because reading the audio marks the message SEEN
				// below.
				inbox.open(Folder.READ_WRITE);
				Message m = ((UIDFolder) inbox).getMessageByUID(Long.parseLong(message.get(Constants.voicemailUid)));
				MimeBodyPart audio = null;
				if (m != null && m.getContent() instanceof Multipart) {
					Multipart parts = (Multipart) m.getContent();
					for (int i = 0; i < parts.getCount() && audio == null; i++) {
						if (parts.getBodyPart(i).isMimeType("audio/*")) {
							audio = (MimeBodyPart) parts.getBodyPart(i);
						}
					}
				}
				if (audio == null) {
					return R.string.imap_vm_not_available;
				}
				// The file goes in the app's cache dir under the UID and the part's file name, so
				// two messages with the same attachment name do not overwrite each other.
				File file = new File(getCacheDir(), message.get(Constants.voicemailUid) + "_" + audio.getFileName());
				audio.saveFile(file);
				m.setFlag(Flags.Flag.SEEN, true);
				// close(false) leaves the folder without expunging anything.
				inbox.close(false);
				fileName = file.getPath();
			} catch (AuthenticationFailedException e) {
				return R.string.imap_login_fail;
			} catch (Exception e) {
				if (!Constants.release)
					Log.d("IFMC", "Voicemail download: " + e);
				return R.string.imap_download_fail;
			} finally {
				close(store);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				showMessage(result);
				return;
			}
			// The file name is stored in the shared row, so replays reuse it until the next reload
			// builds new rows. The unread dot is cleared without a reload.
			message.put(Constants.voicemailFileName, fileName);
			message.put(Constants.voicemailUnseen, "false");
			adapter.notifyDataSetChanged();
			play(fileName);
		}
	}

	/** Deletes the message from the mailbox, then lists the mailbox again. */
	private class DeleteTask extends AsyncTask<HashMap<String, String>, Void, Integer> {
		@Override
		protected Integer doInBackground(HashMap<String, String>... messages) {
			int problem = connectionProblem(R.string.imap_without_connection_delete, R.string.imap_not_allow_3g_data);
			if (problem != 0) {
				return problem;
			}
			Store store = null;
			try {
				store = connect();
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_WRITE);
				Message m = ((UIDFolder) inbox).getMessageByUID(Long.parseLong(messages[0].get(Constants.voicemailUid)));
				if (m != null) {
					// The message is flagged here and removed by close(true), which expunges. A
					// UID already gone is skipped, and the list is still read again.
					m.setFlag(Flags.Flag.DELETED, true);
				}
				inbox.close(true);
			} catch (AuthenticationFailedException e) {
				return R.string.imap_login_fail;
			} catch (MessagingException e) {
				if (!Constants.release)
					Log.d("IFMC", "Voicemail delete: " + e);
				return R.string.imap_delete_fail;
			} finally {
				close(store);
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				showMessage(result);
				return;
			}
			// The deleted message may be the one playing; the reload then also clears the
			// selection and hides the panel.
			stopPlayer();
			loadListTask = new LoadListTask();
			loadListTask.execute();
		}
	}

	private class VoicemailAdapter extends ArrayAdapter<HashMap<String, String>> {
		VoicemailAdapter() {
			// Backed by voicemailListData itself, so LoadListTask's clear and addAll show up
			// through notifyDataSetChanged.
			super(VoicemailActivityLite.this, R.layout.ifmc_voicemail_row, voicemailListData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as is; every text and visibility is set below, so
				// nothing from the previous row remains.
				convertView = getLayoutInflater().inflate(R.layout.ifmc_voicemail_row, parent, false);
			}
			HashMap<String, String> row = getItem(position);
			String sender = row.get(Constants.voicemailSender);
			TextView number = (TextView) convertView.findViewById(R.id.voicemail_row_number);
			// A contact shows its name over the number; anyone else shows the number alone.
			((TextView) convertView.findViewById(R.id.voicemail_row_name))
					.setText(sender != null ? sender : row.get(Constants.voicemailAddress));
			number.setText(row.get(Constants.voicemailAddress));
			number.setVisibility(sender != null ? View.VISIBLE : View.GONE);
			((TextView) convertView.findViewById(R.id.voicemail_row_date)).setText(row.get(Constants.voicemailDate));
			((TextView) convertView.findViewById(R.id.voicemail_row_time)).setText(row.get(Constants.voicemailTime));
			((TextView) convertView.findViewById(R.id.voicemail_row_file_size)).setText(row.get(Constants.voicemailSize));
			convertView.findViewById(R.id.voicemail_row_unread_indi)
					.setVisibility("true".equals(row.get(Constants.voicemailUnseen)) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
