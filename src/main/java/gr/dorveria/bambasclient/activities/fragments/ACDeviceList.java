/*
 * Shows the user's devices in a pull-to-refresh list and handles opening and removing them. A
 * refresh, or the sheet becoming visible, sends a device-list request, and the answer arrives as a
 * DEVICE_DATA broadcast that replaces the adapter. Removal takes three steps: swiping a row
 * broadcasts REQUEST_DEVICE_REMOVAL, that handler caches the device id and opens a yes/no popup,
 * and a confirming popup result sends the update request. A DEVICE_UPDATED broadcast then reloads
 * the list, and a network exception schedules a delayed reload.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDevices;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.DeviceType;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACJewelOne;
import gr.dorveria.bambasclient.adapters.AdapterDeviceList;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.helpers.RecyclerTouchListener;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;

import java.util.List;
import java.util.regex.Matcher;

public class ACDeviceList extends ABFragment {

	private RecyclerView _listDevices;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private RecyclerTouchListener touchListener;

	private int[] ControlID = new int[] { R.id.ivWifiStatus, R.id.ivDeviceStatus };

	public static ACDeviceList Create() {
		return new ACDeviceList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("onCreate: " + getClass().getSimpleName());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_device_list;
	}

	@Override
	protected void onControlsFound() {
		// Pulling the list down sends the same request as fillData.
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestDeviceList();
			}
		});

		_listDevices = (RecyclerView) findViewById(R.id.recyclerViewWifis);
		_listDevices.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

		touchListener = new RecyclerTouchListener(getActivity(), _listDevices);
		touchListener.setClickable(new RecyclerTouchListener.OnRowClickListener() {
			@Override
			public void onRowClicked(int position) {
				// The adapter set in onDeviceList maps the row position back to its
				// ProductInstance. Status is passed as an enum ordinal, so the receiving screen
				// must read it against the same enum order.
				ProductInstance device = ((AdapterDeviceList) _listDevices.getAdapter()).getItemByPosition(position);
				// JEWELONE devices open ACJewelOne, and every other type opens ACDevice, with the
				// same extras.
				startActivity(new Intent(getActivity(), device.getDeviceType() == DeviceType.JEWELONE ? ACJewelOne.class : ACDevice.class).putExtra("deviceid", device.getId()).putExtra("devicename", device.getTitle()).putExtra("barcodedev", device.getBarcodeDev()).putExtra("devicestatus", device.getStatus().ordinal()).putExtra("alarmMin", device.getAlarmMin()).putExtra("alarmMax", device.getAlarmMax()).putExtra("notifications", device.hasNotifications()).putExtra("options", device.getOptions()).putExtra("maintenance", device.needsMaintenance()));
			}

			@Override
			public void onIndependentViewClicked(int independentViewID, int position) {

			}
		}).setSwipeOptionViews(R.id.delete_task).setSwipeable(R.id.rlMain, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
			@Override
			public void onSwipeOptionClicked(int viewID, int position) {
				// Only the delete option acts. It removes nothing directly; it broadcasts the id
				// so the confirmation flow in onBroadcastApplication runs.
				if (viewID == R.id.delete_task) {
					ProductInstance device = ((AdapterDeviceList) _listDevices.getAdapter()).getItemByPosition(position);
					BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.REQUEST_DEVICE_REMOVAL, device.getId());
				}
			}
		});

		_listDevices.addOnItemTouchListener(touchListener);
	}

	@Override
	protected void fillData() {
		requestDeviceList();
		// fillData runs on every resume: the listener is kept once.
		_listDevices.removeOnItemTouchListener(touchListener);
		_listDevices.addOnItemTouchListener(touchListener);
	}

	//region Server Requests
	//region DEVICE_LIST
	private void requestDeviceList() {
		post(new Runnable() {
			@Override
			public void run() {
				// The instanceof check also skips a null adapter on the first load.
				if (_listDevices.getAdapter() instanceof AdapterDeviceList) {
					((AdapterDeviceList) _listDevices.getAdapter()).clear();
				}
				// The spinner stays on until onDeviceList or one of the update-result handlers
				// turns it off.
				mSwipeRefreshLayout.setRefreshing(true);
				HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDevices.Create("SEL_ALL_BY_USERID", null));
			}
		});
	}

	protected void onDeviceList(final List<ProductInstance> list_devices) {
		post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
				if (_listDevices.getAdapter() instanceof AdapterDeviceList) {
					((AdapterDeviceList) _listDevices.getAdapter()).clear();
				}
				// A fresh adapter replaces the old one rather than refilling it.
				AdapterDeviceList adapter = new AdapterDeviceList(list_devices);
				_listDevices.setAdapter(adapter);
			}
		});
	}
	//endregion

	//region DEVICE_LIST_REMOVE
	private void requestDeviceRemove() {
		// The id is read and then removed from the cache, so a later confirmation cannot reuse it.
		String device = CacheTable.getInstance().getString(Data.SELECTED_DEVICEID_FOR_REMOVAL);
		CacheTable.getInstance().remove(Data.SELECTED_DEVICEID_FOR_REMOVAL);
		HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_SET_NULL_BY_ID", device));
	}
	//endregion
	//endregion

	//region FRAGMENT EVENTS
	@Override
	protected void onNetworkException(HTTPServerPacket packet) {
		// Each connection failure schedules another list request on ThreadPoolManager.
		// requestDeviceList posts back through the handler, so if the sheet was destroyed in the
		// meantime the retry does nothing.
		post(new Runnable() {
			@Override
			public void run() {
				// Retry the device list request after a short delay
				ThreadPoolManager.getInstance().scheduleGeneral(() -> requestDeviceList(), 2000);
			}
		});
	}
	//endregion

	//region ACTIVITY EVENTS
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both codes must match: PROCEED is the request code passed to onPopupSend, and the result
		// must equal CONFIRM_DEVICE_REMOVE.
		if (requestCode == RequestCodes.PROCEED.getId() && resultCode == ResponseCodes.CONFIRM_DEVICE_REMOVE.getId()) {
			requestDeviceRemove();
		}
	}
	//endregion

	//region EVENTS

	@Override
	public Object onBroadcastApplication(BroadcastTypeApplication type, Object data) {
		switch (type) {
			case NONE:
				break;
			case DEVICE_DATA:
				// Unchecked cast; the payload is expected to be the device list.
				onDeviceList((List<ProductInstance>) data);
				break;
			case ERROR_DEVICE_UPDATE:
			case FAIL_DEVICE_UPDATE:
				// Both failure types stop the spinner and show the same toast, without reloading
				// the list.
				post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						Toast.makeText(getActivity(), getMessage(R.string.lDeviceNotUpdated), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case DEVICE_UPDATED:
				post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						Toast.makeText(getActivity(), getMessage(R.string.lDeviceUpdated), Toast.LENGTH_SHORT).show();
						// A successful update, including a removal, reloads the list from the
						// server.
						requestDeviceList();
					}
				});
				break;
			case REQUEST_DEVICE_REMOVAL:
				String deviceid = (String) data;
				// Cached because onActivityResult only gets codes back from the popup and needs
				// this id to know which device to remove.
				CacheTable.getInstance().addData(Data.SELECTED_DEVICEID_FOR_REMOVAL, deviceid);
				ProductInstance device = ProductManager.getInstance().getProductById(deviceid);
				// The regex escapes '?' so the first literal question mark in the label is
				// replaced. quoteReplacement keeps '$' or '\' in the title literal. For example,
				// label "Remove ?" with title "Lamp $1" gives "Remove Lamp $1".
				onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmremovedevice).replaceFirst("\\?", Matcher.quoteReplacement(device.getTitle())), RequestCodes.PROCEED, ResponseCodes.CONFIRM_DEVICE_REMOVE);
				break;
			default:
				return super.onBroadcastApplication(type, data);
		}
		// Handled cases fall through to the base, which returns true.
		return super.onBroadcastApplication(type, data);
	}

	@Override
	public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object data) {
		// Every network event goes to the base, which routes connection exceptions to
		// onNetworkException above.
		switch (type) {
			case NONE:
				return super.onBroadcastNetwork(type, data);
			default:
				return super.onBroadcastNetwork(type, data);
		}
	}
	//endregion
}
