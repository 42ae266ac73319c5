/*
 * Activates an account from a token. The user enters the token and the password twice, and once
 * local checks pass the token goes to AuthManager. The reply comes back as an
 * ONREGISTERTOKENRECEIVE application broadcast carrying a result and a system message. Depending
 * on the message id it shows a message, or a popup whose PROCEED result opens the login screen and
 * closes this one.
 */
package gr.dorveria.bambasclient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.OperationResult;
import com.dalderia.types.PopupType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.SystemmessageId;
import com.dalderia.utils.Utils;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;

public class ACRegisterToken extends AppActivity {
	private Button _bRegister;
	private int[] ControlID = new int[] { R.id.edRegToken, R.id.edRegPassword, R.id.edRegCPassword, R.id.bRegister,
			R.id.pbConnecting };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onControlsFoundOverride() {
		_bRegister = getButton(R.id.bRegister);
		_bRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRegisterRequest();
			}
		});

		TextView tvLogin = getTextView(R.id.tvLogin);
		tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(ACRegisterToken.this, ACLogin.class);
			}
		});
	}

	/**
	 * Checks that no field is empty and that the two passwords match before sending the activation
	 * request.
	 */
	private void onRegisterRequest() {

		String password = getEditText(R.id.edRegPassword).getText().toString();
		String cpassword = getEditText(R.id.edRegCPassword).getText().toString();
		String token = getEditText(R.id.edRegToken).getText().toString();

		if (Utils.isAtLeastOneNullString(password, cpassword, token)) {
			showOkMessage(getMessage(R.string.label_missingcredentials));
			return;
		}

		if (!Utils.isSameString(password, cpassword)) {
			showOkMessage(getMessage(R.string.label_passmismatch));
			return;
		}

		// Register stays disabled until onRegisterTokenReceive re-enables it, which blocks
		// repeated requests.
		setButtonClickable(_bRegister, false);
		AuthManager.getInstance().requestActivate(token);
	}

	/**
	 * The message id is turned into display text when it has one; otherwise the reply text stays
	 * empty.
	 */
	private void onRegisterTokenReceive(OperationResult result, Systemmessage systemMessage) {
		setButtonClickable(_bRegister, true);

		SystemmessageId systemMessageId = systemMessage.getSystemMessageId();
		String registrationReply = "";
		if ((systemMessageId != null) && (systemMessageId.getId() != null)) {
			registrationReply = getMessage(systemMessageId.getId());
		}

		switch (result) {
		case FAILED:
			showOkMessage(registrationReply);
			break;
		case SUCCEED:
			// A success without a message id shows nothing.
			if (systemMessageId == null) break;
			switch (systemMessageId) {
			case SM_0x1220:
				showOkMessage(registrationReply);
				break;
			case SM_0x1221:
				// The PROCEED request code makes onActivityResult move to the login screen once
				// the popup is closed.
				onPopupSend(PopupType.OK, registrationReply, RequestCodes.PROCEED);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the request code is checked, so any result from the PROCEED popup opens login and
		// finishes this screen.
		if (requestCode == RequestCodes.PROCEED.getId()) {
			startActivity(this, ACLogin.class, false);
			finish(this);
		}

	}

	@Override
	protected Object onBroadcastApplicationOverride(BroadcastTypeApplication type, Object object) {
		Object[] params = null;
		// params stays null when the payload is not an array; ONREGISTERTOKENRECEIVE expects
		// [OperationResult, Systemmessage].
		if (object instanceof Object[]) {
			params = (Object[]) object;
		}

		switch (type) {
		case NONE:
			break;
		case ONREGISTERTOKENRECEIVE:
			onRegisterTokenReceive((OperationResult) params[0], (Systemmessage) params[1]);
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
		default:
			return super.onBroadcastNetworkOverride(type, object);
		}

		return super.onBroadcastNetworkOverride(type, object);
	}

	@Override
	protected int[] getControlID() {
		return ControlID;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_register_token;
	}
}
