/*
 * Lets the user bind up to five accounts to the device and keeps them in the "mobile_info"
 * preferences under the indexed keys UserID0–4, UserNo0–4 and UserToken0–4. Binding runs as a
 * chain of dialogs. A login dialog comes first. Depending on the server's IsSafePhone answer, the
 * flow then goes straight to an SMS-code dialog or first asks for name, ID and phone. Each request
 * sets numberCommon before calling common, and setUI switches on that number to decrypt and act on
 * the reply, keeping the login reply in mMap for the later steps. On resume, the server's bind
 * list prunes local entries, and a background ticker reloads the list from preferences every
 * second through handler.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.SIMCardInfo;
import com.android.tiancity.mobilesecurity.uitl.Utils;
import com.android.tiancity.mobilesecurity.wedget.CommonDialogFragment;
import com.android.tiancity.mobilesecurity.wedget.UserNameAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * numberCommon holds a single request kind, so a second request started before setUI handles the
 * first would overwrite it and the first reply would be read as the second kind.
 */
public class BindUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Separator that editVisibility shows and hides together with mEdit.
     */
    private TextView mLine;
    /**
     * Toggles delete mode, and its text doubles as the mode flag: onClick and itemListener compare
     * it with the tc_edit string.
     */
    private Button mEdit;
    /**
     * Add-account row, shown only while fewer than five accounts are known.
     */
    private LinearLayout mAddBindUser;
    private ListView mListView;
    /**
     * Accounts in display order, each a map with UserID, UserNo and UserToken; save writes the
     * first five back to preferences slot by slot.
     */
    private List<HashMap<String, String>> listData;
    private UserNameAdapter mUserNameAdapter;

    private Dialog addDialog;
    /**
     * Which dialog goDialogError's OK button reopens: 1 is login, 2 is registration, 3 is the SMS
     * code, and 0 is none. It is static, so every instance of this screen shares the value.
     */
    private static int reopenStep = 0;

    private EditText mUserName;
    private EditText mPassword;

    private Dialog regDialog;
    private EditText mRegName;
    private EditText mRegID;
    private EditText mRegPhone;
    private Button mDialogAgain;
    // 记录已绑定帐号
    private String currentUser = "";
    private String currentUserToken = "";

    /**
     * Text last confirmed in the dialogs, kept so a reopened dialog comes back prefilled. The
     * login dialog's cancel, both close buttons and a successful SMS step reset all five fields to
     * empty.
     */
    private String userName = "";
    private String password = "";
    private String regName = "";
    private String regID = "";
    private String regPhone = "";
    private Dialog smsDialog;
    private EditText mSmsCode;
    /**
     * One-minute countdown for the SMS resend button. addUserInfo creates it once, and it restarts
     * from the full minute each time an SMS dialog is opened through setUI or goDialogError.
     */
    private TimeCount time = null;

    /**
     * Kind of the pending request: 1 is login, 2 phone bind, 3 SMS check, 4 SMS resend and 5
     * bind-list refresh. setUI resets it to 0 once it has a non-empty decrypted reply.
     */
    private int numberCommon = 0;
    /**
     * Login reply. The registration and SMS dialogs and the SMS-success path read its UserToken,
     * UserNo and LockStatus, so a successful login must have filled it before those dialogs
     * submit.
     */
    private Map<String, Object> mMap = null;
    private Map<String, Object> mSMSCodeMap = null;
    private Map<String, Object> mRegMap = null;
    /**
     * Server bind list from the last refresh; each map is matched against local entries by UserID.
     */
    private List<HashMap<String, String>> mListMap = null;

    private static final String TAG = "BindUserActivity";

    /**
     * TabLastActivity as read at creation. Only TC_TAB_LAST_ACTIVITY_0, which is also the default
     * when the key is absent, leads to the first-bind prompt.
     */
    private int mLastActivity;

    /**
     * Runs ReloadTicker; onDestroy interrupts it and clears this field.
     */
    private Thread mThread = null;

    /**
     * Begun once in onCreate and later handed to the static-code dialog's show.
     */
    private FragmentTransaction ft;
    
    /**
     * Value that onPause stores under TabLastActivity.
     */
    private int mTabLastActivity = 0;
    /**
     * Static flag that lets showDialog_StaticCode run at most once while the class stays loaded,
     * whichever of setUI or onActivityResult reaches it first.
     */
    private static boolean onlyone_dialog_staticcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ticker starts before the layout is set, but handler runs on the main thread, so no
        // reload can run before onCreate returns and the views below exist.
        if(mThread == null){
            mThread = new Thread(new ReloadTicker());
        }
        mThread.start();
        setContentView(R.layout.tc_bind_user_activity);

        ft = getSupportFragmentManager().beginTransaction();
        
        mLine = (TextView) findViewById(R.id.tc_line);
        mEdit = (Button) findViewById(R.id.tc_edit);
        mAddBindUser = (LinearLayout) findViewById(R.id.tc_add_bind_user);
        mListView = (ListView) findViewById(R.id.tc_list_user);

        mEdit.setOnClickListener(this);
        mAddBindUser.setOnClickListener(this);

        // Must run before the adapter is built, because it creates listData; it also sets the add
        // row's visibility.
        getBindUserList();
        mUserNameAdapter = new UserNameAdapter(this, listData, false);
        mListView.setAdapter(mUserNameAdapter);
        mListView.setOnItemClickListener(itemListener);
        // Comes after the adapter is created, because the empty-list branch calls
        // mUserNameAdapter.setDelete.
        editVisibility();

        // The first-bind prompt appears only when the stored tab value is TC_TAB_LAST_ACTIVITY_0
        // and no account is stored.
        SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
        mLastActivity = sharedPrefrences.getInt("TabLastActivity", Const.TC_TAB_LAST_ACTIVITY_0);
        if (mLastActivity == Const.TC_TAB_LAST_ACTIVITY_0) {
            isVisibilityBind();
        }
    }

    // 是否显示绑定帐号界面
    private void isVisibilityBind() {
        if (listData.size() == 0) {
            bindUserPrompt();
        }
    }

    // 是否显示删除按钮
    private void editVisibility() {
        if (listData.size() > 0) {
            mEdit.setVisibility(View.VISIBLE);
            mLine.setVisibility(View.VISIBLE);
        } else {
            // An empty list also ends delete mode, so the button label and the adapter agree again
            // when an account is added later.
            mEdit.setVisibility(View.INVISIBLE);
            mLine.setVisibility(View.GONE);
            mUserNameAdapter.setDelete(false);
            mEdit.setText(getResources().getString(R.string.tc_edit));
        }
    }

    // 从本地配置读取已绑定帐号
    public void getBindUserList() {
        // Rebuilds listData as a new list from the five slots. A slot counts only if both its user
        // ID and its token are non-empty, while its UserNo may be null. Empty slots are skipped,
        // so stored slots 0 and 3 become list positions 0 and 1.
        listData = new ArrayList<HashMap<String, String>>();
        SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
        for (int i = 0; i < 5; i++) {
            String userName = sharedPrefrences.getString("UserID" + i, null);
            String userNO = sharedPrefrences.getString("UserNo" + i, null);
            String key = sharedPrefrences.getString("UserToken" + i, null);
            if (userName != null && !"".equals(userName) && key != null && !"".equals(key)) {
                HashMap<String, String> mMap = new HashMap<String, String>();
                mMap.put("UserID", userName);
                mMap.put("UserNo", userNO);
                mMap.put("UserToken", key);
                listData.add(mMap);
            }
        }

        // Five is the slot count, so the add row hides once every slot holds an account.
        if (listData == null || listData.size() < 5) {
            mAddBindUser.setVisibility(View.VISIBLE);
        } else {
            mAddBindUser.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the server's bind list on every resume; setUI case 5 then drops local accounts
        // the server no longer lists.
        numberCommon = 5;
        common(Const.TC_MOBIL_GET_BINDS, "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores TC_TAB_LAST_ACTIVITY_0, and commit writes it synchronously.
        mTabLastActivity = Const.TC_TAB_LAST_ACTIVITY_0;
        SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefrences.edit();
        editor.putInt("TabLastActivity", mTabLastActivity);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tc_edit:
                // Showing tc_edit means normal mode, so a click switches to delete mode. Otherwise
                // the click returns to normal mode and reloads the list from preferences.
                if (getResources().getString(R.string.tc_edit).equals(mEdit.getText().toString())) {
                    mEdit.setText(getResources().getString(R.string.tc_done));
                    mUserNameAdapter.setDelete(true);
                } else {
                    mEdit.setText(getResources().getString(R.string.tc_edit));
                    mUserNameAdapter.setDelete(false);
                    getBindUserList();
                    editVisibility();
                }
                // Both branches hand the adapter the current listData, which getBindUserList may
                // have just replaced with a new list.
                mUserNameAdapter.setUserList(listData);
                mUserNameAdapter.notifyDataSetChanged();
                break;
            case R.id.tc_add_bind_user:
                if (listData.size() < 6) {
                    addUserInfo();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its callbacks stop updating the SMS dialog's button after the
        // screen is destroyed.
        if (time != null) {
            time.cancel();
            time = null;
        }

        if(mThread != null) {
        	// The poll's next sleep then throws InterruptedException, which ends its loop.
        	mThread.interrupt();
        	mThread = null;
        }
    }

    // 第一次自动绑定弹出框
    private void bindUserPrompt() {
        // Single-button prompt that leads straight into the login dialog; touching outside does
        // not dismiss it.
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.tc_dialog_bind_user_prompt, null);
        dialog.setContentView(layout);
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        Button mDialogOK = (Button) layout.findViewById(R.id.tc_ok);

        mDialogOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addUserInfo();
            }
        });
    }

    private void addUserInfo() {
        // The timer is made once and reused, so later bindings restart the same countdown.
        if (time == null) {
            time = new TimeCount(60000, 1000);
        }
        addDialog = new Dialog(this, R.style.dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.tc_dialog_user_login, null);
        addDialog.setContentView(layout);
        addDialog.show();
        addDialog.setCanceledOnTouchOutside(false);
        mUserName = (EditText) layout.findViewById(R.id.tc_dialog_user_name);
        mPassword = (EditText) layout.findViewById(R.id.tc_dialog_user_password);
        Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
        Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
        // Prefills the fields from the last attempt, so when goDialogError reopens this dialog
        // after an error the typed text is still there.
        if (userName != null) {
            mUserName.setText(userName);
        }
        if (password != null) {
            mPassword.setText(password);
        }

        mDialogOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The user name is lowercased here, and later steps compare it in that form,
                // including the UserID match in setUI case 3.
                userName = mUserName.getText().toString().trim().toLowerCase();
                password = mPassword.getText().toString().trim();
                addDialog.dismiss();
                // Set before validation, so a local check failure and a server failure in the
                // login reply both reopen this dialog.
                reopenStep = 1;
                if (!Utils.checkUser(userName)) {
                    String mLog = getResources().getString(R.string.tc_dialog_error_user_name);
                    goDialogError(mLog);
                } else if (password.length() < 4 || password.length() > 50) {
                    String mLog = getResources().getString(R.string.tc_dialog_error_user_password);
                    goDialogError(mLog);
                } else {
                    // The body is JSON with the user ID and a digest of the password. It is
                    // encrypted with mTokenDevice and then URL-encoded. A JSONException is only
                    // printed, which leaves the field out of the body.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("UserID", userName);
                        json.put("Password", Utils.toMessageDigest(password, 32));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String aes = URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
                    startProgressDialog();
                    // Set before common so that setUI reads the reply as a login result.
                    numberCommon = 1;
                    common(Const.TC_MEMBER_LOGIN, aes);
                }
            }
        });

        // Cancel abandons the whole binding and clears every kept field, so the next attempt
        // starts empty.
        mDialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addDialog.dismiss();
                userName = "";
                password = "";
                regName = "";
                regID = "";
                regPhone = "";
            }
        });
    }

    private void addBindUserInfo() {
        // Collects real name, ID number and phone; setUI opens it when the login reply has
        // IsSafePhone -1.
        regDialog = new Dialog(this, R.style.dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.tc_dialog_bind_user, null);
        regDialog.setContentView(layout);
        regDialog.show();
        regDialog.setCanceledOnTouchOutside(false);
        mRegName = (EditText) layout.findViewById(R.id.tc_dialog_register_name);
        mRegID = (EditText) layout.findViewById(R.id.tc_dialog_register_id);
        mRegPhone = (EditText) layout.findViewById(R.id.tc_dialog_register_phone);
        // The SIM's own number prefills the phone only when it is available, and a previously
        // typed phone set below takes precedence over it.
        SIMCardInfo siminfo = new SIMCardInfo(this);
        String mPhoneNumber = siminfo.getNativePhoneNumber();
        if (mPhoneNumber != null && !"".equals(mPhoneNumber)) {
            mRegPhone.setText(mPhoneNumber);
        }

        if (regName != null) {
            mRegName.setText(regName);
        }
        if (regID != null) {
            mRegID.setText(regID);
        }
        if (regPhone != null && !"".equals(regPhone)) {
            mRegPhone.setText(regPhone);
        }
        Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
        Button mDialogCancel = (Button) layout.findViewById(R.id.tc_cancel);
        TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);

        mDialogOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                regName = mRegName.getText().toString().trim();
                regID = mRegID.getText().toString().trim();
                regPhone = mRegPhone.getText().toString().trim();
                regDialog.dismiss();
                // Set before validation, so local and server errors both reopen this dialog with
                // its text kept.
                reopenStep = 2;
                // The name must be 1 to 20 characters, the ID 15 or 18 characters and the phone
                // exactly 11 characters.
                if (regName == null || "".equals(regName) || regName.length() < 1 || regName.length() > 20) {
                    String mLog = getResources().getString(R.string.tc_dialog_error_register_name);
                    goDialogError(mLog);
                } else {
                    if (regID == null || "".equals(regID) || (regID.length() != 15 && regID.length() != 18)) {
                        String mLog = getResources().getString(R.string.tc_dialog_error_register_id);
                        goDialogError(mLog);
                    } else if (regPhone == null || "".equals(regPhone) || regPhone.length() != 11) {
                        String mLog = getResources().getString(R.string.tc_dialog_error_register_phone);
                        goDialogError(mLog);
                    } else {
                        // Sends the login reply's token with the personal data, so mMap must still
                        // hold the login result here.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("Name", regName);
                            json.put("Card", regID);
                            json.put("Phone", regPhone);
                            json.put("UserToken", mMap.get("UserToken").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String aes = URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
                        startProgressDialog();
                        numberCommon = 2;
                        common(Const.TC_SECURITY_PHONE_BIND, aes);
                    }
                }
            }
        });

        // Cancel goes back to the login dialog instead of ending the binding, and all entered text
        // is kept.
        mDialogCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                regDialog.dismiss();
                addUserInfo();
            }
        });

        mDialogClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                regDialog.dismiss();
                userName = "";
                password = "";
                regName = "";
                regID = "";
                regPhone = "";
            }
        });
    }

    /**
     * Shows the SMS-code dialog. Callers start time first, and mDialogAgain is rebound here so the
     * countdown updates this dialog's resend button.
     */
    private void verifySMS() {
        smsDialog = new Dialog(this, R.style.dialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.tc_dialog_sms, null);
        smsDialog.setContentView(layout);
        smsDialog.show();
        smsDialog.setCanceledOnTouchOutside(false);
        mSmsCode = (EditText) layout.findViewById(R.id.tc_dialog_sms_code);
        Button mDialogOK = (Button) layout.findViewById(R.id.tc_confirm);
        mDialogAgain = (Button) layout.findViewById(R.id.tc_again);
        TextView mDialogClose = (TextView) layout.findViewById(R.id.tc_close);

        mDialogOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String smsCode = mSmsCode.getText().toString().trim();
                smsDialog.dismiss();
                // Stops the countdown on submit; if the code is rejected locally, goDialogError
                // restarts it from 60 seconds.
                time.cancel();
                reopenStep = 3;
                if (smsCode == null || "".equals(smsCode)) {
                    String mLog = getResources().getString(R.string.tc_dialog_error_sms_code);
                    goDialogError(mLog);
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("Text", smsCode);
                        json.put("UserToken", mMap.get("UserToken").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The code and the login token are sent in the same encrypted, URL-encoded
                    // form as the login.
                    String aes = URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
                    startProgressDialog();
                    numberCommon = 3;
                    common(Const.TC_SECURITY_APP_BIND, aes);
                }
            }
        });

        // Resend dismisses this dialog and asks for a new code. setUI case 4 restarts the
        // countdown and reopens the dialog only when the server reports success.
        mDialogAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                smsDialog.dismiss();
                JSONObject json = new JSONObject();
                try {
                    json.put("UserToken", mMap.get("UserToken").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String aes = URLEncoder.encode(Utils.encryption(json.toString(), mTokenDevice));
                startProgressDialog();
                numberCommon = 4;
                common(Const.TC_SECURITY_APP_BIND_RE_SEND, aes);
            }
        });

        // Close stops the countdown and clears all kept fields, abandoning the binding.
        mDialogClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                smsDialog.dismiss();
                time.cancel();
                userName = "";
                password = "";
                regName = "";
                regID = "";
                regPhone = "";
            }
        });
    }

    @Override
    public void setUI(String result) {
        stopProgressDialog();
        if ((result == null || "".equals(result)) && numberCommon != 5) {
            String mLog = getResources().getString(R.string.tc_network_anomaly);
            dialogError(mLog);
        } else {
            // Replies are decrypted with the same mTokenDevice key used to encrypt the requests.
            String res = Utils.decryption(result, mTokenDevice);
            if (res == null || "".equals(res)) {
                String mLog = getResources().getString(R.string.tc_network_anomaly);
                dialogError(mLog);
            } else {
                switch (numberCommon) {
                    case 1:
                        numberCommon = 0;
                        // Keeps the login reply in mMap for the registration, SMS and lock steps.
                        mMap = JsonObject.getIsSafePhone(res);
                        if (mMap != null) {
                            int code = Integer.valueOf(mMap.get("Success").toString());
                            if (Const.TC_100 == code) {
                                int isSafePhone = Integer.valueOf(mMap.get("IsSafePhone").toString());
                                // IsSafePhone 1 goes straight to the SMS step and -1 asks for
                                // name, ID and phone first; any other value opens no further
                                // dialog.
                                if (isSafePhone == 1) {
                                    if (time != null) {
                                        time.start();
                                        verifySMS();
                                    }
                                } else if (isSafePhone == -1) {
                                    addBindUserInfo();
                                }
                            } else {
                                // Login failures show the server's text, and because reopenStep is
                                // 1 the OK button reopens the login dialog.
                                String mLog = mMap.get("ReturnString").toString();
                                goDialogError(mLog);
                            }
                        } else {
                            String mLog = getResources().getString(R.string.tc_network_anomaly);
                            dialogError(mLog);
                        }
                        break;
                    case 2:
                        numberCommon = 0;
                        mRegMap = null;
                        // A successful phone bind leads to the SMS step; a failure reopens the
                        // registration dialog through reopenStep 2.
                        mRegMap = JsonObject.getCommon(res);
                        if (mRegMap != null) {
                            int code = Integer.valueOf(mRegMap.get("Success").toString());
                            if (Const.TC_100 == code) {
                                if (time != null) {
                                    time.start();
                                    verifySMS();
                                }
                            } else {
                                String mLog = mRegMap.get("ReturnString").toString();
                                goDialogError(mLog);
                            }
                        } else {
                            String mLog = getResources().getString(R.string.tc_network_anomaly);
                            dialogError(mLog);
                        }
                        break;
                    case 3:
                        numberCommon = 0;
                        mSMSCodeMap = JsonObject.getCommon(res);
                        if (mSMSCodeMap != null) {
                            int code = Integer.valueOf(mSMSCodeMap.get("Success").toString());
                            if (Const.TC_100 == code) {
                                // The server's Date is converted by Utils.getDFTime and stored as
                                // a long under Date.
                                String mServerTime = mSMSCodeMap.get("Date").toString();
                                SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefrences.edit();
                                editor.putLong("Date", Utils.getDFTime(mServerTime));
                                editor.commit();
                                if (listData != null) {
                                    // Looks for an existing entry with this user ID. The loop does
                                    // not stop early, so if several entries match, the last one
                                    // wins. A match is updated in place with the new number and
                                    // token; otherwise a new entry is appended.
                                    int foundIndex = -1;
                                    for (int i = 0; i < listData.size(); i++) {
                                        HashMap<String, String> map = listData.get(i);
                                        if (userName.equals(map.get("UserID").toString())) {
                                            foundIndex = i;
                                        }
                                    }
                                    if (foundIndex >= 0) {
                                        HashMap<String, String> map = listData.get(foundIndex);
                                        map.put("UserID", userName);
                                        map.put("UserNo", mMap.get("UserNo").toString());
                                        map.put("UserToken", mMap.get("UserToken").toString());
                                        listData.set(foundIndex, map);
                                    } else {
                                        HashMap<String, String> mHashMap = new HashMap<String, String>();
                                        mHashMap.put("UserID", userName);
                                        mHashMap.put("UserNo", mMap.get("UserNo").toString());
                                        mHashMap.put("UserToken", mMap.get("UserToken").toString());
                                        listData.add(mHashMap);
                                    }
                                }
                                // Persists up to five entries and refreshes the edit button and
                                // the list.
                                save();
                                int mLockStatus = 0;
                                // LockStatus may be absent or not numeric; any failure leaves 0,
                                // which skips the lock screen.
                                try {
                                    mLockStatus = Integer.valueOf(mMap.get("LockStatus").toString());
                                } catch (Exception e) {

                                }

                                // Status 1 opens UserLockActivity with request code 0, and the
                                // static-code prompt then waits for onActivityResult. Otherwise
                                // the prompt appears right away when this is the only account.
                                if (mLockStatus == 1) {
                                    Intent uIntent = new Intent(BindUserActivity.this, UserLockActivity.class);
                                    Bundle uBundle = new Bundle();
                                    uBundle.putString("UserID", userName);
                                    uBundle.putString("UserToken", mMap.get("UserToken").toString());
                                    uIntent.putExtras(uBundle);
                                    startActivityForResult(uIntent, 0);
                                } else {
                                    if(listData.size() == 1 && !onlyone_dialog_staticcode) {
                                        onlyone_dialog_staticcode = true;
                                        showDialog_StaticCode();
                                    }
                                }
                                // Kept dialog text is cleared only on success, so the next binding
                                // starts empty.
                                userName = "";
                                password = "";
                                regName = "";
                                regID = "";
                                regPhone = "";
                            } else {
                                // An SMS check failure uses dialogError rather than goDialogError,
                                // so its OK button reopens nothing.
                                String mLog = mSMSCodeMap.get("ReturnString").toString();
                                dialogError(mLog);
                            }
                        } else {
                            String mLog = getResources().getString(R.string.tc_network_anomaly);
                            dialogError(mLog);
                        }
                        break;
                    case 4:
                        // A successful resend restarts the countdown and reopens the SMS dialog; a
                        // failure only shows the server's text.
                        numberCommon = 0;
                        mRegMap = null;
                        mRegMap = JsonObject.getCommon(res);
                        if (mRegMap != null) {
                            int code = Integer.valueOf(mRegMap.get("Success").toString());
                            if (Const.TC_100 == code) {
                                if (time != null) {
                                    time.start();
                                    verifySMS();
                                }
                            } else {
                                String mLog = mRegMap.get("ReturnString").toString();
                                dialogError(mLog);
                            }
                        } else {
                            String mLog = getResources().getString(R.string.tc_network_anomaly);
                            dialogError(mLog);
                        }
                        break;
                    case 5:
                        // Keeps only local accounts whose UserID appears in the server list. With
                        // local A, B, C and server A, C, B is removed at i 1, and i steps back so
                        // C, now at 1, is checked next. A null or empty server list replaces the
                        // local list with an empty one, which ends the loop at size 0. Nothing
                        // changes when the local list is already empty.
                        numberCommon = 0;
                        mListMap = null;
                        mListMap = JsonObject.getBindUser(res);
                        if (listData != null && listData.size() > 0) {
                            for (int i = 0; i < listData.size(); i++) {
                                boolean isContain = false;
                                Map<String, String> mMap = listData.get(i);
                                if (mListMap != null && mListMap.size() > 0) {
                                    // Here the add row's visibility follows the server's count,
                                    // not the local one.
                                    if (mListMap.size() >= 5) {
                                        mAddBindUser.setVisibility(View.GONE);
                                    } else {
                                        mAddBindUser.setVisibility(View.VISIBLE);
                                    }
                                    for (int j = 0; j < mListMap.size(); j++) {
                                        Map<String, String> map = mListMap.get(j);
                                        // Accounts are matched by user ID only; number and token
                                        // are not compared.
                                        if (mMap.get("UserID").toString().equals(map.get("UserID"))) {
                                            isContain = true;
                                            break;
                                        } else {
                                            isContain = false;
                                        }
                                    }
                                    if (!isContain) {
                                        listData.remove(i);
                                        // 删除后下一项移到当前位置
                                        i--;
                                    }
                                } else {
                                    listData = new ArrayList<HashMap<String, String>>();
                                }
                            }
                            // Writes the pruned list, which clears the slots of removed accounts.
                            save();
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the return from UserLockActivity. The result code is not checked, so
        // the prompt follows any return from that screen.
        if(requestCode == 0 && listData.size() == 1 && !onlyone_dialog_staticcode){
        	onlyone_dialog_staticcode = true;
        	showDialog_StaticCode();
        }
    }
    
    /**
     * Offers, once, a path to VerProtectionActivity after an account is bound and it is the only
     * one.
     */
    private void showDialog_StaticCode() {

        String title = getResources().getString(R.string.tc_dialog_prompt_nice);
        String message = getResources().getString(R.string.tc_dialog_prompt_staticcode);
        String btnOKLabel = getResources().getString(R.string.tc_shielding_static_code);
        String btnCancelLabel = "";
        boolean cancelable = true;
        final CommonDialogFragment dialog = CommonDialogFragment.getInstance(R.layout.tc_common_dialog, title, message,
                btnOKLabel, btnCancelLabel, cancelable);
        dialog.setOnPositiveButtonClickListener(new CommonDialogFragment.onPositiveButtonClickListener() {

            @Override
            public void onPositiveButtonClick() {
                // The positive button passes the first stored account's ID and token to
                // VerProtectionActivity.
                boolean isClickble = listData != null & listData.size() > 0;
                if (isClickble) {
                    String userToken = listData.get(0).get("UserToken");
                    Intent intent = new Intent();
                    intent.setClass(BindUserActivity.this, VerProtectionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("UserID", listData.get(0).get("UserID"));
                    bundle.putString("UserToken", userToken);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        // Shows the dialog by committing ft, the transaction begun in onCreate.
        dialog.show(ft, "");
    }

    /**
     * Writes listData into the five slots in order and sets the slots past its end to null, which
     * SharedPreferences treats as removing the key. Entries beyond the fifth are not written. It
     * then refreshes the edit button and the adapter.
     */
    private void save() {
        SharedPreferences sharedPrefrences = getSharedPreferences("mobile_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefrences.edit();
        for (int i = 0; i < 5; i++) {
            // Three entries, for example, fill slots 0–2 and clear slots 3 and 4.
            if (i < listData.size()) {
                HashMap<String, String> map = listData.get(i);
                editor.putString("UserID" + i, map.get("UserID"));
                editor.putString("UserNo" + i, map.get("UserNo"));
                editor.putString("UserToken" + i, map.get("UserToken"));
            } else {
                editor.putString("UserID" + i, null);
                editor.putString("UserNo" + i, null);
                editor.putString("UserToken" + i, null);
            }
        }
        editor.commit();

        editVisibility();
        mUserNameAdapter.setUserList(listData);
        mUserNameAdapter.notifyDataSetChanged();
    }

    /**
     * Shows an error whose OK button reopens the step recorded in reopenStep and resets it to 0. If
     * building the dialog throws, nothing is shown.
     */
    public void goDialogError(String errLog) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(BindUserActivity.this).create();
            alertDialog.show();
            Window win = alertDialog.getWindow();
            win.setContentView(R.layout.tc_dialog_prompt);
            TextView mPromptTitle = (TextView) win.findViewById(R.id.tc_dialog_prompt_title);
            TextView mPrompt = (TextView) win.findViewById(R.id.tc_dialog_prompt);
            Button mDialogOK = (Button) win.findViewById(R.id.tc_ok);
            mPromptTitle.setText(getResources().getString(R.string.tc_dialog_prompt));
            mPrompt.setText(errLog);
            mDialogOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Each case resets reopenStep before reopening, so a later error reopens
                    // whatever step the reopened dialog records.
                    switch (reopenStep) {
                        case 1:
                            reopenStep = 0;
                            addUserInfo();
                            break;
                        case 2:
                            reopenStep = 0;
                            addBindUserInfo();
                            break;
                        case 3:
                            reopenStep = 0;
                            // Reopening the SMS dialog restarts the countdown from the full 60
                            // seconds.
                            if (time != null) {
                                time.start();
                                verifySMS();
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    // 倒计时
    class TimeCount extends CountDownTimer {
        /**
         * addUserInfo builds it with 60000 and 1000.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,1000ms为间隔时间
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Re-enables the resend button of the most recently opened SMS dialog, the one
            // mDialogAgain points to.
            time.cancel();
            mDialogAgain.setText(getResources().getString(R.string.tc_again));
            mDialogAgain.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Keeps resend disabled and shows the seconds left using integer division: 45300 ms
            // remaining shows (45).
            mDialogAgain.setClickable(false);
            mDialogAgain.setText(getResources().getString(R.string.tc_again) + "("
                    + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * Opens BindUserInfoActivity for the tapped account only in normal mode; in delete mode taps
     * do nothing here.
     */
    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getResources().getString(R.string.tc_edit).equals(mEdit.getText().toString())) {
                HashMap<String, String> mMap = listData.get(position);
                Intent intent = new Intent(BindUserActivity.this, BindUserInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("UserID", mMap.get("UserID"));
                bundle.putString("UserNo", mMap.get("UserNo"));
                bundle.putString("UserToken", mMap.get("UserToken"));
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }
    };
    
    /**
     * Created with the main thread's looper, since the activity is built there, so the ticker's
     * reloads touch the views on that thread. Message 1 rebuilds listData from preferences and
     * refreshes the edit button and the adapter.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getBindUserList();
                    editVisibility();
                    mUserNameAdapter.setUserList(listData);
                    mUserNameAdapter.notifyDataSetChanged();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts message 1 every second, so changes other screens make to the stored accounts appear
     * here. It ends when the list is empty or the screen is destroyed.
     */
    public class ReloadTicker implements Runnable {

        @Override
        public void run() {
            // Sends one message per second until interrupted; any other exception is ignored and
            // the loop goes on.
            while (true) {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    // Once the list is empty, the interrupt flag makes the next sleep throw at
                    // once, so the loop ends without another message. After that, the ticker stays
                    // stopped even if accounts are added later.
                    if(listData.size()==0){
						Thread.currentThread().interrupt();
					}
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                }
            }
        }
    }
}
