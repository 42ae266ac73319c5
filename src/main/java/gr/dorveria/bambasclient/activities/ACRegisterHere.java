/*
 * Registers a user with name, email, phone and a street address chosen from geocoded suggestions.
 * Typing in the address box (after a 2 second pause), tapping its right-hand icon or pressing
 * Enter sends a lookup for the typed text plus the spinner city. The reply arrives as an
 * ADDRESS_DATA network broadcast that fills the dropdown and re-enables the detail fields. Picking
 * a suggestion, or getting an empty reply, sets _address, which must be non-null before the
 * Complete button sends the registration. A USER_REGISTERED_HERE broadcast then closes the screen.
 */
package gr.dorveria.bambasclient.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestUserRegisterHere;
import com.dalderia.network.http.serverpackets.geo.GEORequestAddress;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.adapters.AutoCompleteAdapter;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AddressInstance;
import gr.dorveria.bambasclient.model.instance.AppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class ACRegisterHere extends AppActivity {
	private AutoCompleteTextView _edaddress;
	/**
	 * Control IDs handed to the base class through getControlID.
	 */
	private int[] ControlID = new int[] { R.id.pbRoutePageLoading, R.id.edAddress, R.id.edFirstname, R.id.edLastname,
			R.id.edPhone, R.id.edEmail, R.id.bCompleteOrder, R.id.edStreetNumber, R.id.edpostcode, R.id.edcity,
			R.id.edregion };
	/**
	 * Address that will be registered; it stays null until a suggestion is picked or a lookup
	 * returns nothing, and requestRegisterHere stops while it is null.
	 */
	private AddressInstance _address = null;
	/**
	 * Results of the last lookup, in the same order as the dropdown items, so a dropdown position
	 * indexes straight into this list.
	 */
	private List<AddressInstance> _addresses = new ArrayList<AddressInstance>();
	private Button _bComplete;

	private TextWatcher _textWatcher = new TextListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The detail fields stay disabled until a lookup returns or a suggestion is picked.
		getEditText(R.id.edpostcode).setEnabled(false);
		getEditText(R.id.edStreetNumber).setEnabled(false);
		getEditText(R.id.edpostcode).setEnabled(false);
		getEditText(R.id.edregion).setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Validates the personal fields and then the address fields, copies the typed address parts
	 * into _address and sends the registration packet; success comes back as USER_REGISTERED_HERE
	 * in onBroadcastNetworkOverride.
	 */
	private void requestRegisterHere() {
		if (_address == null) {
			Toast.makeText(ACRegisterHere.this, getMessage(R.string.label_missingcredentials), Toast.LENGTH_SHORT)
					.show();
			findViewById(R.id.edAddress).requestFocus();
			return;
		}

		String firstname = getEditText(R.id.edFirstname).getText().toString();
		String lastname = getEditText(R.id.edLastname).getText().toString();
		String email = getEditText(R.id.edEmail).getText().toString();
		String phone = getEditText(R.id.edPhone).getText().toString();
		if (Utils.isAtLeastOneNullString(firstname, lastname, email, phone)) {
			showOkMessage(getMessage(R.string.label_missingcredentials));
			return;
		}

		String address = getEditText(R.id.edAddress).getText().toString();
		String streetnum = getEditText(R.id.edStreetNumber).getText().toString();
		// The city is read from the spinner selection, not from the edcity field.
		String city = ((Spinner) findViewById(R.id.spCities)).getSelectedItem().toString();

		String region = getEditText(R.id.edregion).getText().toString();
		String postcode = getEditText(R.id.edpostcode).getText().toString();

		// Coordinates come from the picked suggestion; for an address built after an empty lookup
		// they are the 90 and 180 passed to CreateSimple.
		String latitude = String.valueOf(_address.getLat());
		String longitude = String.valueOf(_address.getLon());

		if (Utils.isAtLeastOneNullString(address, streetnum, city, region, postcode)) {
			Toast.makeText(ACRegisterHere.this, getMessage(R.string.label_missingcredentials), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		post(new Runnable() {
			@Override
			public void run() {
				onShowProgressBar(true, R.id.pbRoutePageLoading);
				setButtonClickable(_bComplete, false);
			}
		});

		// The user may have edited the suggested parts, so they are copied back and the full
		// address is rebuilt before it goes into the packet.
		_address.setStreet(address);
		_address.setStreetNumber(streetnum);
		_address.setPostCode(postcode);
		_address.setRegion(region);
		_address.updateFullAddress();
		// The progress bar shown above is hidden again before sending, so only the disabled
		// Complete button marks a pending request.
		post(new Runnable() {
			@Override
			public void run() {
				onShowProgressBar(false, R.id.pbRoutePageLoading);
				setButtonClickable(_bComplete, false);
				_bComplete.setEnabled(false);
			}
		});

		// Network request
		HTTPNetworkController.getInstance().sendPacket(
				BambasWebRequestUserRegisterHere.Create(lastname, firstname, email, phone, _address));
	}

	/**
	 * Runs from the ADDRESS_DATA broadcast; the work is posted to the UI thread because it touches
	 * views. It replaces _addresses and the adapter items in the same order and tags each result
	 * with the spinner city.
	 */
	private void onAddressData(final List<AddressInstance> address) {

		post(new Runnable() {
			@Override
			public void run() {
				_addresses.clear();
				_addresses.addAll(address);
				((AutoCompleteAdapter) _edaddress.getAdapter()).clearItems();
				for (AddressInstance add : _addresses) {
					add.setCity(((Spinner) findViewById(R.id.spCities)).getSelectedItem().toString());
					((AutoCompleteAdapter) _edaddress.getAdapter()).addItem(add.getPacketAddress());
				}

				_edaddress.showDropDown();
				getEditText(R.id.edpostcode).setEnabled(true);
				getEditText(R.id.edStreetNumber).setEnabled(true);
				getEditText(R.id.edpostcode).setEnabled(true);
				getEditText(R.id.edregion).setEnabled(true);
				// With no results, an address is built from whatever the user typed, so
				// registration can still go ahead.
				if (_addresses.isEmpty()) {
					AddressInstance ad = AddressInstance.CreateSimple("", 90, 180,
							"", "", "");

					ad.setStreet(getEditText(R.id.edAddress).getText().toString());
					ad.setStreetNumber(getEditText(R.id.edStreetNumber).getText().toString());
					ad.setPostCode(getEditText(R.id.edpostcode).getText().toString());
					ad.setRegion(getEditText(R.id.edregion).getText().toString());
					ad.setCity(((Spinner) findViewById(R.id.spCities)).getSelectedItem().toString());

					getEditText(R.id.edStreetNumber).requestFocus();
					_address = ad;
				}
				// Closes the dialog opened by requestAddress and lets Complete be pressed again.
				hideProgressDialog();
				setButtonClickable(_bComplete, true);
			}
		});
	}

	/**
	 * Texts shorter than 3 characters are ignored: "Ak" sends nothing, while "Aki" sends "Aki "
	 * plus the city. It is called from the touch, key and debounce listeners, and the last runs on
	 * a pool thread, so UI changes are posted.
	 */
	private void requestAddress() {
		final String add = _edaddress.getText().toString();
		if (add.length() < 3)
			return;
		String address = add + " " + ((Spinner) findViewById(R.id.spCities)).getSelectedItem().toString();
		System.out.println("requestAddress: " + address);
		post(new Runnable() {
			@Override
			public void run() {
				showProgressDialog(getMessage(R.string.lPleasewait));
				setButtonClickable(_bComplete, false);
				getEditText(R.id.edpostcode).setEnabled(false);
				getEditText(R.id.edStreetNumber).setEnabled(false);
				getEditText(R.id.edpostcode).setEnabled(false);
				getEditText(R.id.edregion).setEnabled(false);
			}
		});

		HTTPNetworkController.getInstance().sendPacket(GEORequestAddress.Create(address));
	}

	@Override
	protected void onControlsFoundOverride() {
		_bComplete = getButton(R.id.bCompleteOrder);
		_bComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestRegisterHere();
			}
		});

		_edaddress = (AutoCompleteTextView) findViewById(R.id.edAddress);
		_edaddress.setAdapter(new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>()));

		// A threshold of 1 lets the dropdown open as soon as one character is typed.
		_edaddress.setThreshold(1);
		_edaddress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_edaddress.showDropDown();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release at or beyond the right edge minus the width of the right compound
					// drawable (index 2) counts as a tap on the icon, for example right 1000 with
					// a 48-wide icon gives rawX ≥ 952; the event is consumed there.
					if (event.getRawX() >= (_edaddress.getRight() - _edaddress.getCompoundDrawables()[2].getBounds()
							.width())) {
						requestAddress();
						return true;
					}
				}
				return false;
			}
		});
		_edaddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes _addresses directly, which relies on the adapter holding
				// the items in the same order.
				_address = _addresses.get(position);
				post(new Runnable() {
					@Override
					public void run() {
						getEditText(R.id.edpostcode).setEnabled(true);
						getEditText(R.id.edStreetNumber).setEnabled(true);
						getEditText(R.id.edpostcode).setEnabled(true);
						getEditText(R.id.edregion).setEnabled(true);
						// Focus moves to the postcode first, so setting the address text below
						// fails the TextWatcher's focus check and starts no new lookup.
						getEditText(R.id.edpostcode).requestFocus();

						getEditText(R.id.edAddress).setText(_address.getStreet());
						getEditText(R.id.edStreetNumber).setText(_address.getStreetNumber());
						getEditText(R.id.edpostcode).setText(_address.getPostCode());
						getEditText(R.id.edregion).setText(_address.getRegion());
					}
				});
				System.out.println("Selected address is : " + _address.getFullAddress());
			}
		});

		_edaddress.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					requestAddress();
					return true;
				}
				return false;
			}
		});
		_edaddress.addTextChangedListener(_textWatcher);

		// Fills the spinner that every lookup and the registration read their city from.
		Utils.PopulateCountriesSpinner(this, (Spinner) findViewById(R.id.spCities), null, "ΚΟΖΑΝΗ");
	}

	@Override
	protected void onAuthReceive(final OperationResult result, final Systemmessage systemMessage) {
		post(new Runnable() {
			@Override
			public void run() {
				switch (result) {
				case FAILED:
					if (systemMessage.getSystemMessageId() != null) {
						switch (systemMessage.getSystemMessageId()) {
						case SM_0x1023:
							startActivity(ACRegisterHere.this, ACLogin.class, false);
							finish(ACRegisterHere.this);
							break;
						default:
							break;
						}
					}
					break;
				case SUCCEED:
					hideProgressDialog();
					finishMe();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object) {
		switch (type) {
		case NONE:
			break;
		default:
			return super.onBroadcastApplicationOverride(type, object);
		}

		return super.onBroadcastApplicationOverride(type, object);
	}

	@Override
	protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork type, Object object) {
		switch (type) {
		case NONE:
			break;
		case ADDRESS_DATA:
			// The ADDRESS_DATA payload is cast unchecked to a list of addresses.
			onAddressData((List<AddressInstance>) object);
			break;
		case USER_REGISTERED_HERE:
			// Registration succeeded, so the dialog is closed and the screen is left as if Back
			// were pressed.
			post(new Runnable() {
				@Override
				public void run() {
					hideProgressDialog();
					ACRegisterHere.this.onBackPressed();
				}
			});
			break;
		default:
			return super.onBroadcastNetworkOverride(type, object);
		}

		// Handled cases still reach the base class, which sees every broadcast.
		return super.onBroadcastNetworkOverride(type, object);
	}

	@Override
	protected int[] getControlID() {
		return ControlID;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_register_here;
	}

	/**
	 * Debounces lookups. Each text change cancels the pending task and, for 3 or more characters
	 * while the box has focus, schedules a new one 2000 ms later, so typing "Aki" and then "Akin"
	 * within 2 s sends only one lookup.
	 */
	private class TextListener implements TextWatcher {
		private long lastpress = 0;
		private Future<?> _autoCompleteTask;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(final CharSequence _text, int start, int before, int count) {
			if (_autoCompleteTask != null) {
				_autoCompleteTask.cancel(true);
				_autoCompleteTask = null;
			}

			if (_text.length() >= 3 && _edaddress.hasFocus()) {
				getEditText(R.id.edpostcode).setEnabled(false);
				getEditText(R.id.edStreetNumber).setEnabled(false);
				getEditText(R.id.edpostcode).setEnabled(false);
				getEditText(R.id.edregion).setEnabled(false);
				// Debounce: look the address up only after typing pauses
				_autoCompleteTask = ThreadPoolManager.getInstance().scheduleGeneral(new Runnable() {
					@Override
					public void run() {
						// The focus check is repeated when the delay ends, so leaving the box
						// during the wait drops the lookup.
						if (_text.length() >= 3 && _edaddress.hasFocus()) {
							requestAddress();
						}
					}
				}, 2000);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	}
}
