/*
 * Binds the views of ChooseGroupTypeActivityDeprecate's layout to that activity's fields, and
 * clears those fields again. inject looks up each of twenty-one view IDs in the given source and
 * casts the result to the field's widget type: group-type rows, name input, avatar slots,
 * time-limit and tag rows, and text labels. reset sets the same fields back to null. ButterKnife
 * calls these two methods in place of reflection, so every field listed here must keep a matching
 * view ID in the layout and a compatible type in the activity.
 */
package com.melnevan.tianshui;

import android.view.View;

import butterknife.ButterKnife;

public class ChooseGroupTypeActivityDeprecate$$ViewInjector {
    /**
     * Runs one lookup per field, each through findRequiredView, so a layout that lacks any of
     * these IDs stops injection with an error instead of leaving a field null. Each cast assumes
     * the XML element is of the widget type declared on the field. A mismatch fails here with a
     * ClassCastException, not later in the activity.
     */
    public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.ChooseGroupTypeActivityDeprecate target, Object source) {
        View view;
        // The quoted field name is only the text used in the failure message and has no effect on
        // binding. Keep it in step with the real field name so that errors point to the right
        // member.
        view = finder.findRequiredView(source, R.id.rl_family_group, "field 'rlFamilyGroup'");
        target.rlFamilyGroup = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_friend_group, "field 'rlFriendGroup'");
        target.rlFriendGroup = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_activity_group, "field 'rlActivityGroup'");
        target.rlActivityGroup = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_customize_group, "field 'rlCustomizeGroup'");
        target.rlCustomizeGroup = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.edt_group_name, "field 'edtGroupName'");
        target.edtGroupName = (android.widget.EditText) view;
        view = finder.findRequiredView(source, R.id.txt_add_friend_hint, "field 'txtAddFriendHint'");
        target.txtAddFriendHint = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.rl_circle_1, "field 'rlAvatar1'");
        target.rlAvatar1 = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_circle_2, "field 'rlAvatar2'");
        target.rlAvatar2 = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_circle_3, "field 'rlAvatar3'");
        target.rlAvatar3 = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.rl_circle_4, "field 'rlAvatar4'");
        target.rlAvatar4 = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.img_circle_1, "field 'imgAvatar1'");
        target.imgAvatar1 = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.img_circle_2, "field 'imgAvatar2'");
        target.imgAvatar2 = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.img_circle_3, "field 'imgAvatar3'");
        target.imgAvatar3 = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.img_circle_4, "field 'imgAvatar4'");
        target.imgAvatar4 = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.img_circle_add, "field 'imgAdd'");
        target.imgAdd = (android.widget.ImageView) view;
        view = finder.findRequiredView(source, R.id.rl_time_limit, "field 'rlTimeLimit'");
        target.rlTimeLimit = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.txt_time_limit, "field 'txtTimeLimit'");
        target.txtTimeLimit = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.rl_tag, "field 'rlTag'");
        target.rlTag = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.txt_tag_addr, "field 'txtTagAddr'");
        target.txtTagAddr = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.txt_member_num, "field 'txtMemberNum'");
        target.txtMemberNum = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.txt_group_introduction, "field 'txtGroupIntroduction'");
        target.txtGroupIntroduction = (android.widget.TextView) view;
    }

    /**
     * Nulls exactly the fields that inject sets, so the activity's view references can be
     * released. Any field added to inject needs a matching line here.
     */
    public static void reset(com.melnevan.tianshui.ChooseGroupTypeActivityDeprecate target) {
        target.rlFamilyGroup = null;
        target.rlFriendGroup = null;
        target.rlActivityGroup = null;
        target.rlCustomizeGroup = null;
        target.edtGroupName = null;
        target.txtAddFriendHint = null;
        target.rlAvatar1 = null;
        target.rlAvatar2 = null;
        target.rlAvatar3 = null;
        target.rlAvatar4 = null;
        target.imgAvatar1 = null;
        target.imgAvatar2 = null;
        target.imgAvatar3 = null;
        target.imgAvatar4 = null;
        target.imgAdd = null;
        target.rlTimeLimit = null;
        target.txtTimeLimit = null;
        target.rlTag = null;
        target.txtTagAddr = null;
        target.txtMemberNum = null;
        target.txtGroupIntroduction = null;
    }
}
