/*
 * Turns a list of string maps, one per news entry, into rows for a list view. It inflates
 * tc_news_item for every row and fills in its text views. The map's Code value chooses between two
 * groups of entries. Within each group, Type picks the category label and icon set, and Status
 * picks between the unpress and press versions of that icon. The view fields hold only the row
 * built most recently.
 */
package com.android.tiancity.mobilesecurity.wedget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tiancity.mobilesecurity.R;
import com.android.tiancity.mobilesecurity.uitl.Const;
import com.android.tiancity.mobilesecurity.uitl.Utils;

import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    /**
     * Used both to inflate rows and to look up label strings.
     */
    private final Context context;
    /**
     * Each map is read by the keys Code, Type, Status, Pic, Date and Title; a null list makes
     * getCount throw.
     */
    private List<HashMap<String, String>> mNews = null;
    /**
     * Rebound on every getView call, so these fields point at the last row built and carry no
     * state between rows.
     */
    private TextView mNewIcon;
    private TextView mNewIconInvisible;
    private TextView mNewMenu;
    private TextView mNewsDate;
    private TextView mNewsTitle;
    private TextView mNewsImage;
    private TextView mNewMenuItem;

    public NewsAdapter(Context context, List<HashMap<String, String>> news) {
        this.context = context;
        mNews = news;
    }

    /**
     * Only replaces the reference; notifyDataSetChanged is not called here, so the caller must
     * trigger a refresh itself.
     */
    public void setNewsList(List<HashMap<String, String>> news) {
        mNews = news;
    }

    public int getCount() {
        return mNews.size();
    }

    public Object getItem(int position) {
        return mNews.get(position);
    }

    public long getItemId(int position) {
        // The position itself serves as the id, so ids shift when the list contents change.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so each call inflates a fresh row; passing false keeps the row
        // detached until the list view attaches it.
        View view = inflater.inflate(R.layout.tc_news_item, parent, false);

        mNewIcon = (TextView) view.findViewById(R.id.tc_news_icon);
        mNewIconInvisible = (TextView) view.findViewById(R.id.tc_news_icon_invisible);
        mNewMenu = (TextView) view.findViewById(R.id.tc_news_menu);
        mNewsDate = (TextView) view.findViewById(R.id.tc_news_date);
        mNewsTitle = (TextView) view.findViewById(R.id.tc_news_title);
        mNewsImage = (TextView) view.findViewById(R.id.tc_news_image);
        mNewMenuItem = (TextView) view.findViewById(R.id.tc_news_menu_item);

        // Keys absent from the map yield null; Integer.valueOf on a null or non-numeric Type or
        // Status throws NumberFormatException when that value is parsed.
        HashMap<String, String> mMap = mNews.get(position);
        String code = mMap.get("Code");
        String type = mMap.get("Type");
        String read = mMap.get("Status");
        String picURL = mMap.get("Pic");
        mNewsDate.setText(Utils.timeFormat(mMap.get("Date")));
        mNewsTitle.setText(mMap.get("Title"));

        // Codes matching neither constant leave the icon, labels and image at the layout defaults,
        // so only date and title are filled.
        if (Const.TC_700011.equals(code)) {
            if (picURL == null || "".equals(picURL)) {
                mNewsImage.setVisibility(View.GONE);
            } else {
                mNewsImage.setVisibility(View.GONE);
            }
            // For this code, Type 3 gives the dynamic category and 4 the system category; other
            // Types set no icon or label.
            if (3 == Integer.valueOf(type)) {
                // Status 1 selects the unpress drawable and 2 the press drawable; any other value
                // keeps the layout background. Both icon views always receive the same drawable.
                if (1 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_dynamic_news_icon_unpress);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_dynamic_news_icon_unpress);
                } else if (2 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_dynamic_news_icon_press);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_dynamic_news_icon_press);
                }
                // The same label goes to both the menu view and the menu item view.
                mNewMenu.setText(context.getResources().getString(R.string.tc_news_menu_dynamic));
                mNewMenuItem.setText(context.getResources().getString(R.string.tc_news_menu_dynamic));
            } else if (4 == Integer.valueOf(type)) {
                if (1 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_system_news_icon_unpress);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_system_news_icon_unpress);
                } else if (2 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_system_news_icon_press);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_system_news_icon_press);
                }
                mNewMenu.setText(context.getResources().getString(R.string.tc_news_menu_system));
                mNewMenuItem.setText(context.getResources().getString(R.string.tc_news_menu_system));
            }
        } else if (Const.TC_700012.equals(code)) {
            // Under this code the image view is hidden whatever Pic holds.
            mNewsImage.setVisibility(View.GONE);
            // Type 1 maps to the login category and 2 to security; for example Type "2" with
            // Status "1" shows the security unpress icon and the security label.
            if (1 == Integer.valueOf(type)) {
                if (1 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_login_news_icon_unpress);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_login_news_icon_unpress);
                } else if (2 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_login_news_icon_press);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_login_news_icon_press);
                }
                mNewMenu.setText(context.getResources().getString(R.string.tc_news_menu_login));
                mNewMenuItem.setText(context.getResources().getString(R.string.tc_news_menu_login));
            } else if (2 == Integer.valueOf(type)) {
                if (1 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_security_news_icon_unpress);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_security_news_icon_unpress);
                } else if (2 == Integer.valueOf(read)) {
                    mNewIcon.setBackgroundResource(R.drawable.tc_security_news_icon_press);
                    mNewIconInvisible.setBackgroundResource(R.drawable.tc_security_news_icon_press);
                }
                mNewMenu.setText(context.getResources().getString(R.string.tc_news_menu_security));
                mNewMenuItem.setText(context.getResources().getString(R.string.tc_news_menu_security));
            }
        }
        return view;
    }
}
