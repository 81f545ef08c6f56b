/*
 * Lets the user switch volunteering on or off and choose volunteer tags, then saves both to the
 * server. Tags are reloaded from the server on every resume. Tapping a tag flips its IDefaultFlag
 * between 1 and 0. The first tag tap or toggle change enables the Save text. Saving sends the ids
 * of the flagged tags together with a switch value; a reply with state 0 updates the flag held by
 * getMyInfo() and closes the screen.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.VolunteerListViewAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.VolunteerTag;
import com.melnevan.tianshui.ui.ListViewInScrollView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;
import java.util.List;

public class MicroPowerVolunteerModifyActivity extends TopBannerActivity {

	@InjectView(R.id.toggle_volunteer)
	ToggleButton tgIsVolunteer;
	@InjectView(R.id.lst_volunteer)
	ListViewInScrollView lstVolunteer;
	@InjectView(R.id.txt_user_id)
	TextView txtUserId;
	@InjectView(R.id.view_cover)
	View vCover;
	/**
	 * getVolunteerTags replaces this reference with a freshly parsed list and a new adapter, so
	 * code should read the field each time rather than keep the old list.
	 */
	private List<VolunteerTag> mVolunteerTags = new ArrayList<VolunteerTag>();
	VolunteerListViewAdapter adapter;
	/**
	 * Set on the first user change; it makes Save restyle and enable only once.
	 */
	private boolean isModified = false;

	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_micro_power_volunteer_modify,
				R.string.title_activity_volunteer_modify);
		super.onCreate(savedInstanceState);
		ButterKnife.inject(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getVolunteerTags();
	}

	private void getVolunteerTags() {
		showProgressPopup();
		// Here state 0 or 1 shows the message in a popup. Any other state is parsed as a JSON
		// array of tags, and the list gets a new adapter over that new list.
		executeRequest("traitType/findTraitTypeList.action", new ApiParams(), 0, new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {
				hideProgressPopup();
				if (response == null) {
					SafeCloudApp.toast(R.string.data_null);
				} else if (response.state == 1) {
					showInfoPopup(response.message, null);
				} else if (response.state == 0) {
					hideProgressPopup();
					showInfoPopup(response.message, null);
				} else {
					SafeCloudApp.toast(response.message);
					mVolunteerTags = JSONArray.parseArray(response.result, VolunteerTag.class);
					adapter =new VolunteerListViewAdapter(activity, mVolunteerTags);
					lstVolunteer.setAdapter(adapter);
				}
			}
		});
	}

	private void initView() {
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		showRightText();
		setRightText(R.string.save, R.color.text_grey);
		// Save starts grey and unclickable; it turns white and clickable after the first edit.
		setRightClickable(false);
		setRightClick(new View.OnClickListener() {
			public void onClick(View v) {
				// Save is disabled while the request runs. The response and error handlers, and
				// the no-tag branch, enable it again.
				setRightClickable(false);
				showProgressPopup();
				updateMicroPower();
			}
		});
		lstVolunteer = (ListViewInScrollView) findViewById(R.id.lst_volunteer);
		tgIsVolunteer = (ToggleButton) findViewById(R.id.toggle_volunteer);
		// The initial toggle state comes from the stored flag: 1 means on and shows the list, any
		// other value hides it. The change listener is attached afterwards, so this setChecked
		// does not count as an edit.
		if (getMyInfo().getIMicroPowerFlag() == 1) {
			tgIsVolunteer.setChecked(true);
			lstVolunteer.setVisibility(View.VISIBLE);

			adapter = new VolunteerListViewAdapter(this, mVolunteerTags);
			lstVolunteer.setAdapter(adapter);
		} else {
			tgIsVolunteer.setChecked(false);
			lstVolunteer.setVisibility(View.INVISIBLE);

		}
		txtUserId.setText(getMyInfo().getCIdCode());
		lstVolunteer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// toggle the tapped tag's selection
				if (mVolunteerTags.get(position).getIDefaultFlag() == 1) {
					mVolunteerTags.get(position).setIDefaultFlag(0);

				} else {
					mVolunteerTags.get(position).setIDefaultFlag(1);
				}
				lstVolunteer.notifyDataSetChanged();
				if (!isModified) {
					isModified = true;
					setRightText(R.string.save, R.color.bg_white);
					setRightClickable(true);
				}
			}
		});
		// Both the label and the icon route to this activity's onClick, which opens the same
		// explanation popup.
		findViewById(R.id.txt_volunteer).setOnClickListener(this);
		findViewById(R.id.img_volunteer).setOnClickListener(this);
		tgIsVolunteer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setVolunteer(isChecked);
				if (!isModified) {
					isModified = true;
					setRightText(R.string.save, R.color.bg_white);
					setRightClickable(true);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.txt_volunteer:
			case R.id.img_volunteer:
				showLeftInfoPopup(getString(R.string.what_is_volunteer), getString(R.string.volunteer));
				break;
		}

	}

	/**
	 * Turning on rebuilds the adapter over the current tags and shows the list with the cover
	 * removed. Turning off only lays vCover over the list and leaves the selections in place.
	 */
	private void setVolunteer(boolean isChecked) {
		if (isChecked) {
			adapter = new VolunteerListViewAdapter(this, mVolunteerTags);
			lstVolunteer.setAdapter(adapter);
			lstVolunteer.setVisibility(View.VISIBLE);
			vCover.setVisibility(View.GONE);
		} else {
			vCover.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds traitType by putting a comma before each selected id and then dropping the first
	 * character; for example, selected tags 3 and 7 give ",3,7" and then "3,7". With no selected
	 * tag nothing is sent, even when the switch is being turned off.
	 */
	private void updateMicroPower() {
		// comma-separated ids of the selected tags
		StringBuilder traitType = new StringBuilder();
		for (VolunteerTag item : mVolunteerTags) {
			if (item.getIDefaultFlag() == 1) {
				traitType.append(",");
				traitType.append(item.getId());
			}
		}
		if (traitType.length()>0) {
			traitType.deleteCharAt(0);
			// 1 = volunteer on, 2 = volunteer off
			final int traitSwitch;
			if (tgIsVolunteer.isChecked()) {
				traitSwitch = 1;
			} else {
				traitSwitch = 2;
			}
			// Both values are sent as strings; traitSwitch is final so the response handler can
			// store it.
			executeRequest("microPower/updateMicroPower.action", new ApiParams().with("traitSwitch", traitSwitch + "").with("traitType", traitType.toString()), 0, new Response.Listener<APIResult>() {

				@Override
				public void onResponse(APIResult response) {
					hideProgressPopup();
					setRightClickable(true);
					if (response == null) {
						SafeCloudApp.toast(R.string.data_null);
					} else if (response.state == 1) {
						showInfoPopup(response.message, null);
					} else if (response.state == 0) {
						SafeCloudApp.toast(response.message);
						// Only state 0 counts as saved: the local flag is set to the switch value
						// that was sent (1 or 2) before the screen closes.
						getMyInfo().setIMicroPowerFlag(traitSwitch);
						finish();
					} else {
						SafeCloudApp.toast(response.message);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On a network failure the popup is hidden and Save is enabled again so the
					// user can retry.
					L.handleException(error);
					hideProgressPopup();
					setRightClickable(true);
				}
			});
		} else {
			showInfoPopup(getString(R.string.pls_choose_one_tag),null);
			hideProgressPopup();
			setRightClickable(true);
		}


	}
}
