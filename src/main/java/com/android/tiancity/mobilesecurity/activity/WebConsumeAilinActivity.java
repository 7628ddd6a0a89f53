/*
 * Screen where a signed-in user picks a service and a server from two drop-down pop-ups, then
 * submits the choice as an encrypted request. onCreate reads the user ID and token from the
 * launching intent and shows the first entry of each list. Each click goes through onClick. A
 * pop-up writes the chosen index into sc_service or sc_serverno. request_MH_RESET maps those
 * indices onto the parallel value arrays. The reply arrives in setUI, which closes the progress
 * dialog and reports the outcome.
 */
package com.android.tiancity.mobilesecurity.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.bean.ResCommon;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.JsonObject;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交天堂网站绿色版
 */
public class WebConsumeAilinActivity extends BaseActivity implements View.OnClickListener {
    private TextView sp_sn;
    private TextView sp_server;
    private Button btn_submit_ailin_green; // 提交天堂网站绿色版
    private Button btn_back;
    private String userName; // 账号
    private String userToken;
    private PopupWindow popupWindow;
    private LayoutInflater mLayoutInflater;
    /**
     * Display labels for the services. array_service_value must keep the same length and order,
     * because one chosen index is read from both arrays.
     */
    private String[] array_service = {"重置二级密码", "验证码限制解除"};
    private String[] array_service_value = {"1", "2"};
    /**
     * Codes sent for each server, matched by index with array_severno. For example, index 2
     * ("福格斯") sends "Ferghus".
     */
    private String[] array_severno_value={"SH01","GZ01","Ferghus","TJ01"};
    private String[] array_severno = {"上海一区", "广州一区", "福格斯", "天津一区"};
    /**
     * Starts at 0, matching the labels set in onCreate. Submitting without opening a pop-up
     * therefore sends service "1" and server "SH01".
     */
    private int sc_service; // 选中的服务
    private int sc_serverno; // 选中的区

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_ailin_green_activity);
        // getExtras() must be non-null here, so the caller has to supply both the UserID and
        // UserToken extras.
        userName = this.getIntent().getExtras().getString("UserID");
        userToken = this.getIntent().getExtras().getString("UserToken");
        mLayoutInflater = this.getLayoutInflater();
        sp_sn = (TextView) this.findViewById(R.id.sp_sn);
        sp_server = (TextView) this.findViewById(R.id.sp_server);
        btn_submit_ailin_green = (Button) this
                .findViewById(R.id.btn_submit_ailin_green);
        btn_back = (Button) this.findViewById(R.id.tc_back);

        // Index 0 is shown first so the visible labels agree with the default sc_service and
        // sc_serverno values.
        sp_sn.setText(array_service[0]);
        sp_server.setText(array_severno[0]);
        sp_sn.setOnClickListener(this);
        sp_server.setOnClickListener(this);
        btn_submit_ailin_green.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tc_back: //返回
                // Any open pop-up is dismissed before finishing, so its window does not outlive
                // the activity.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                this.finish();
                break;
            case R.id.sp_sn:
                // Tag 0 makes showPopUp store the selection in sc_service; tag 1 stores it in
                // sc_serverno.
                showPopUp(0, sp_sn, array_service);
                break;
            case R.id.sp_server:
                showPopUp(1, sp_server, array_severno);
                break;
            case R.id.btn_submit_ailin_green: // 提交天堂网站绿色版
                // The progress dialog stays up until setUI calls stopProgressDialog when the reply
                // arrives.
                startProgressDialog();
                request_MH_RESET();
                break;
            default:
                break;
        }
    }

    /**
     * 提交天堂网站绿色版
     */
    private void request_MH_RESET() {
        // Builds the request body from the token, the user ID and the selected codes. With the
        // defaults the body carries service "1" and server "SH01".
        JSONObject json = new JSONObject();
        try {
            json.put("UserToken", userToken);
            json.put("UserID", userName);
            json.put("service", array_service_value[sc_service]);
            json.put("server", array_severno_value[sc_serverno]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is encrypted with mTokenDevice and URL-encoded so it fits in a query
        // parameter. common then sends it under Const.TC_MH_RESET_USERLOG.
        String aes = URLEncoder.encode(Utils.encryption(json.toString(),
                mTokenDevice));
        common(Const.TC_MH_RESET_USERLOG, aes);
    }

    public void onBackPressed() {
        super.onBackPressed();
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        this.finish();
    }

    /**
     * JsonObject.getResCommon reads the reply using mTokenDevice. A null result shows the
     * network-error string. Success equal to Const.TC_100 shows the success string. Any other code
     * shows the server's ReturnString. All three cases go through dialogError.
     */
    @Override
    public void setUI(String result) {
        stopProgressDialog();
        ResCommon resCommon = JsonObject.getResCommon(result, mTokenDevice);
        if (resCommon == null) {
            String mLog = getResources().getString(R.string.tc_network_anomaly);
            dialogError(mLog);
        } else {
            if (Const.TC_100 == resCommon.Success) {
                String mLog = getResources().getString(R.string.tc_submit_success);
                dialogError(mLog);
            } else {
                dialogError(resCommon.ReturnString);
            }
        }
    }

    /**
     * Shows sets in a drop-down under v, as wide as v. The chosen row updates v's text and,
     * depending on tag, sc_service or sc_serverno. Every call replaces the popupWindow field, so
     * back and close dismiss only the most recent pop-up.
     */
    private void showPopUp(final int tag, final View v,
                           final String[] sets) {
        View view = mLayoutInflater.inflate(R.layout.tc_ailin_green_popu, null);
        popupWindow = new PopupWindow(v);
        popupWindow.setWidth(v.getWidth());
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Setting a background drawable together with outside-touchable lets a tap outside the
        // pop-up dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        // Being focusable lets the pop-up receive touch and key events, including back, while it
        // is shown.
        popupWindow.setFocusable(true);
        popupWindow.setContentView(view);
        popupWindow.showAsDropDown(v, 0, 0);

        ListView listView = (ListView) view.findViewById(R.id.tv_popu_list);
        listView.setAdapter(new PopupAdapter(sets));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                if (v instanceof TextView) {
                    ((TextView) v).setText(sets[position]);
                }
                // position is the row index in sets, which is also the index into the matching
                // value array used by request_MH_RESET.
                if (tag == 0)
                    sc_service = position;
                else
                    sc_serverno = position;
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Adapter over a fixed string array. The item ID equals the position, and each row shows
     * sets[position] in tv_popu_item.
     */
    private class PopupAdapter extends BaseAdapter {
        private String[] sets;

        public PopupAdapter(String[] sets) {
            this.sets = sets;
        }

        @Override
        public int getCount() {
            return sets.length;
        }

        @Override
        public Object getItem(int position) {
            return sets[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = mLayoutInflater.inflate(
                    R.layout.tc_ailin_green_popu_listitem, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_popu_item);
            tv.setText(sets[position]);
            return view;
        }
    }
}
