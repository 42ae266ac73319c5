/*
 * Settings screen for the logged-in user. It shows the name and address from AuthManager's login
 * instance and offers a two-entry language wheel, a notifications switch, change password, logout,
 * and the system notification settings. Logout, a language change and turning notifications off
 * first send a yes/no popup. onActivityResult then acts on the request/response code pair by
 * updating the local login options and sending a BambasWebRequestUserDataUpdate packet through
 * HTTPNetworkController. A USER_DATA network broadcast refreshes the displayed name. _login is
 * re-read in onCreate, onResume and (if still null) onControlsFound, so it follows whatever
 * instance AuthManager currently holds.
 */
package gr.dorveria.bambasclient.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestUserDataUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.types.UserOptions;
import com.dalderia.utils.Utils;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.util.WheelUtils;
import com.wx.wheelview.widget.WheelView;

import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACChangePass;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.instance.LoginInstance;

import java.util.ArrayList;
import java.util.List;

public class ACSettings extends ABFragment {
    /**
     * A TextView used as the logout button. It is disabled while a logout is pending and
     * re-enabled by onNetworkException.
     */
    private TextView _bLogout;
    private Button _bChangePassView;
    private Button _bChangeLang;
    private Button _bChangeAddress;
    private WheelView _wheelView;
    /**
     * Cached login instance. Handlers read and change its options and language id directly.
     */
    private LoginInstance _login;
    private int[] ControlID = {
            R.id.pbConnecting,
            R.id.bChangeAddress,
            R.id.bChangePassView,
            R.id.swNotifications,
            R.id.swNotificationsText,
            R.id.tvAddress,
            R.id.wheelview,
            R.id.bChangeLang
    };

    public static ACSettings Create() {
        return new ACSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _login = AuthManager.getInstance().getLoginInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The language id is stored as a string and used as the wheel index. For example, "1"
        // selects the second entry, "Ελληνικά". A null or non-numeric id leaves the wheel where it
        // is, and the range is not checked here. This relies on onControlsFound having already
        // assigned _wheelView.
        if (_login.getLangId() != null) {
            if (Utils.isNumber(_login.getLangId())) {
                _wheelView.setSelection(Integer.parseInt(_login.getLangId()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so the name and address show the instance AuthManager holds now.
        _login = AuthManager.getInstance().getLoginInstance();
        getTextView(R.id.tvFullName).setText(_login.getUsername());
        if (_login.getLocation() != null) {
            getTextView(R.id.tvAddress).setText(_login.getLocation().getDetails());
        }
    }

    @Override
    protected void onControlsFound() {
        if (_login == null) {
            _login = AuthManager.getInstance().getLoginInstance();
        }
        _wheelView = (WheelView) findViewById(R.id.wheelview);
        _wheelView.setWheelAdapter(new ArrayWheelAdapter(getActivity())); // 文本数据源
        _wheelView.setSkin(WheelView.Skin.Holo);
        _wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, Object o) {
                WheelUtils.log("setOnWheelItemSelectedListener:" + position + " / " + o);
            }
        });
        // The order of this list defines the language ids: index 0 is English and index 1 is
        // Greek. requestUpdateLanguage sends these indices and onStart reads them back.
        List<String> list = new ArrayList<>();
        list.add("English");
        list.add("Ελληνικά");
        _wheelView.setWheelData(list);
        // The initial state is set before the listener is attached, so showing the screen sends no
        // request.
        getSwitch(R.id.swNotifications).setChecked(_login.hasOption(UserOptions.NOTIFICATIONS.getId()));
        getSwitch(R.id.swNotifications).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isActive) {
                // Turning the switch on acts at once. Turning it off only asks for confirmation,
                // and a "no" answer sets the switch back in onActivityResult. That reset fires
                // this listener with true, and requestEnableNotifications then returns early
                // because the option was never removed.
                if (isActive) {
                    requestEnableNotifications();
                } else {
                    onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmdisablenotification), RequestCodes.CONFIRM_DISABLE_NOTIFICATIONS, ResponseCodes.CONFIRM_DISABLE_NOTIFICATIONS);
                }
            }
        });
        _bChangeLang = getButton(R.id.bChangeLang);
        _bChangeLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a confirmation is sent here. The language sent is the wheel position at the
                // moment the answer arrives.
                onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmchangelang), RequestCodes.PROCEED, ResponseCodes.CONFIRM_CHANGE_LANGUAGE);
            }
        });
        _bChangePassView = getButton(R.id.bChangePassView);
        _bChangePassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ACChangePass.class);
                getActivity().startActivity(intent);
            }
        });
        _bChangeAddress = getButton(R.id.bChangeAddress);
        _bChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Long-pressing the address row shows the full address details as a toast. Returning false
        // leaves the event unconsumed.
        findViewById(R.id.rlAddress).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (_login.getLocation() != null) {
                    Toast.makeText(getActivity(), _login.getLocation().getDetails(), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
        _bLogout = getTextView(R.id.bLogout);
        _bLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmlogout), RequestCodes.PROCEED, ResponseCodes.CONFIRM_LOGOUT_REQUEST);
            }
        });
        findViewById(R.id.bSett).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "default");
                startActivity(intent);
            }
        });
    }

    private void requestLogout() {
        // Disabling the button blocks repeated logout requests. Only onNetworkException re-enables
        // it here.
        setButtonClickable(_bLogout, false);
        AuthManager.getInstance().onLogoutRequest();
    }

    private void requestUpdateLanguage() {
        System.out.println("requestUpdateLanguage");
        // Sends the wheel index as text, for example "0" for English.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserDataUpdate.Create("UP_LANGUAGE", String.valueOf(_wheelView.getCurrentPosition())));
    }

    private void requestEnableNotifications() {
        System.out.println("requestEnableNotifications");
        // This guard makes enabling idempotent: no packet is sent when the option is already set
        // locally.
        if (_login.hasOption(UserOptions.NOTIFICATIONS.getId())) {
            return;
        }
        _login.addOption(UserOptions.NOTIFICATIONS.getId());
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserDataUpdate.Create("UP_NOTIFICATIONS", "1"));
    }

    private void requestDisableNotifications() {
        System.out.println("requestDisableNotifications");
        // The local option is removed before the packet is sent, so the UI state reflects the
        // change at once.
        _login.removeOption(UserOptions.NOTIFICATIONS.getId());
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestUserDataUpdate.Create("UP_NOTIFICATIONS", "0"));
    }

    private void onUserData() {
        // The name is taken fresh from AuthManager rather than from _login, and the view update is
        // deferred through post.
        post(new Runnable() {
            @Override
            public void run() {
                getTextView(R.id.tvFullName).setText(AuthManager.getInstance().getLoginInstance().getUsername());
            }
        });
    }

    @Override
    protected void onNetworkException(HTTPServerPacket packet) {
        // Any failed packet re-enables the logout button, whichever request it was.
        post(new Runnable() {
            @Override
            public void run() {
                setButtonClickable(_bLogout, true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // PROCEED carries both the logout and language confirmations, told apart by response code.
        // The notifications confirmation uses its own request code.
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (responseCode == ResponseCodes.CONFIRM_LOGOUT_REQUEST.getId()) {
                requestLogout();
            } else if (responseCode == ResponseCodes.CONFIRM_CHANGE_LANGUAGE.getId()) {
                requestUpdateLanguage();
            }
        } else if (requestCode == RequestCodes.CONFIRM_DISABLE_NOTIFICATIONS.getId()) {
            if (responseCode == ResponseCodes.CONFIRM_DISABLE_NOTIFICATIONS.getId()) {
                requestDisableNotifications();
            } else {
                // Any answer other than confirm, a dismissal included, puts the switch back on.
                post(new Runnable() {
                    @Override
                    public void run() {
                        getSwitch(R.id.swNotifications).setChecked(true);
                    }
                });
            }
        }
    }

    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication eType, Object pData) {
        // LANGUAGE_SELECT expects a String payload, and any other type fails the cast. Unhandled
        // types return false without reaching the base class, unlike network broadcasts.
        switch (eType) {
            case LANGUAGE_SELECT:
                _login.setLangId((String) pData);
                break;
            case NONE:
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork eType, Object pData) {
        // Acknowledgements for notification and language updates are accepted with no further
        // action. Any other type goes to the base class.
        switch (eType) {
            case USER_DATA:
                onUserData();
                break;
            case UP_DEVICE_NOTIFICATIONS:
            case UP_LANGUAGE:
            case NONE:
                break;
            default:
                return super.onBroadcastNetwork(eType, pData);
        }
        return true;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.activity_settings;
    }
}
