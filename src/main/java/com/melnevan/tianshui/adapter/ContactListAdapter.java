/*
 * Binds contact items to rows of item_contact_list, where one layout serves both letter headers
 * and contact rows by switching which part is visible. getView picks the kind of row by whether
 * the item has a phone number. It then fills the names and the avatar, and shows a button or a
 * label according to the item's state. showButton wires a click to a message for the Handler given
 * at construction, while showLabel only sets text. Rows are reused through a ViewHolder in the
 * view's tag, so every visibility is set again on each call.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ContactListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Phone contacts with letter header rows (items without a number). A contact row shows the
 * contact's name, the app user's name when the number is registered, and an action by state:
 * registered users get an "add" button (handler message 2), other numbers an "invite" button
 * (message 3); friends, invited numbers and pending requests get a label. Messages carry the row
 * index under "pos".
 */
public class ContactListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ContactListItem> mContactList;
    /**
     * Receives the button messages. It may be null, and then clicks do nothing.
     */
    private Handler mHandler;
    private LayoutInflater mLayoutInflater;

    public ContactListAdapter(Context context, List<ContactListItem> contactList, Handler handler) {
        this.mContext = context;
        this.mContactList = contactList;
        this.mHandler = handler;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mContactList != null ? mContactList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mContactList != null ? mContactList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions. A message's "pos" is an index into the list as it stood when the row
        // was bound.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_contact_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ContactListItem item = mContactList.get(position);
        // An empty or null number marks a header row, whose contactName holds the letter to show.
        if (TextUtils.isEmpty(item.getCTel())) {
            // Letter header row.
            viewHolder.txtAlpha.setVisibility(View.VISIBLE);
            viewHolder.rlContact.setVisibility(View.GONE);
            viewHolder.txtAlpha.setText(item.getContactName());
            // Returning early leaves the contact views unfilled, which does no harm because the
            // whole contact block is hidden.
            return convertView;
        }
        // Both visibilities are set here as well, because a reused view may come from a header
        // row.
        viewHolder.txtAlpha.setVisibility(View.GONE);
        viewHolder.rlContact.setVisibility(View.VISIBLE);
        viewHolder.txtName.setText(item.getContactName());
        // For example, an item whose cName is empty shows its cTel on this line instead.
        viewHolder.txtAppName.setText(TextUtils.isEmpty(item.getCName()) ? item.getCTel() : item.getCName());

        int size = Utils.dp2px(mContext, 40);
        if (!TextUtils.isEmpty(item.getCAvatar())) {
            Picasso.with(mContext).load(HomeClient.getImageUrl() + Utils.addLitSuffix(item.getCAvatar(), size, size))
                    .resize(size, size).centerCrop().placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default).transform(new CircleTransformation()).into(viewHolder.imgAvatar);
        } else {
            Picasso.with(mContext).load(R.drawable.avatar_default).into(viewHolder.imgAvatar);
        }

        // The button and the label are hidden first, so a reused row keeps neither from its former
        // item. A state that matches no case leaves the row with no action at all.
        viewHolder.btnAction.setVisibility(View.GONE);
        viewHolder.txtState.setVisibility(View.GONE);
        switch (item.getState()) {
            case ContactListItem.STATE_REGISTED:
                showButton(viewHolder, R.string.add, 2, position);
                break;
            case ContactListItem.STATE_IDLE:
                showButton(viewHolder, R.string.send_invitation, 3, position);
                break;
            case ContactListItem.STATE_FRIEND:
                showLabel(viewHolder, R.string.h6_contact_is_friend);
                break;
            case ContactListItem.STATE_INVITED:
                showLabel(viewHolder, R.string.h6_contact_invited);
                break;
            case ContactListItem.STATE_WAIT_CONFIRM:
                showLabel(viewHolder, R.string.h6_contact_wait_confirm);
                break;
        }
        return convertView;
    }

    /**
     * Every bind replaces the click listener, so the position it captures always belongs to the
     * item now shown. The argument what becomes the message code, and position becomes the Bundle
     * entry "pos".
     */
    private void showButton(ViewHolder viewHolder, int textId, final int what, final int position) {
        viewHolder.btnAction.setVisibility(View.VISIBLE);
        viewHolder.btnAction.setText(textId);
        viewHolder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    // The message is taken from the handler's pool with what set and the handler
                    // as target. It is handled later on the handler's thread, not inside this
                    // click.
                    Message msg = mHandler.obtainMessage(what);
                    Bundle data = new Bundle();
                    data.putInt("pos", position);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Only shows the label, since the caller has already hidden the button.
     */
    private void showLabel(ViewHolder viewHolder, int textId) {
        viewHolder.txtState.setVisibility(View.VISIBLE);
        viewHolder.txtState.setText(textId);
    }

    private static class ViewHolder {
        TextView txtAlpha;
        RelativeLayout rlContact;
        ImageView imgAvatar;
        TextView txtName;
        TextView txtAppName;
        Button btnAction;
        TextView txtState;

        ViewHolder(View view) {
            txtAlpha = (TextView) view.findViewById(R.id.txt_contact_alpha);
            rlContact = (RelativeLayout) view.findViewById(R.id.rl_contact_item);
            imgAvatar = (ImageView) view.findViewById(R.id.img_contact_item_avatar);
            txtName = (TextView) view.findViewById(R.id.txt_contact_item_name);
            txtAppName = (TextView) view.findViewById(R.id.txt_contact_item_app_name);
            btnAction = (Button) view.findViewById(R.id.btn_contact_item_action);
            txtState = (TextView) view.findViewById(R.id.txt_contact_item_state);
        }
    }
}
