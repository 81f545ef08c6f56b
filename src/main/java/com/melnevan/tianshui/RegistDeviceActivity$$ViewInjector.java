/*
 * Binds each widget of the registration screen's layout to the matching field of
 * RegistDeviceActivity, and clears those fields again. inject looks up every id through the
 * supplied ButterKnife.Finder in a fixed order and casts each result to the field's type. reset
 * sets the same twenty-eight fields to null. The fields handled in both methods must match the
 * @InjectView annotations on the activity, which carry the same ids.
 */
package com.melnevan.tianshui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Holds no state: its two static methods act only on the target passed in, so one class serves
 * every instance of the activity.
 */
public class RegistDeviceActivity$$ViewInjector {
  /**
   * source is what the Finder searches, such as the activity itself when ButterKnife.inject(this)
   * is used. Each lookup either returns a view or fails, so once this method returns every listed
   * field is non-null.
   */
  public static void inject(ButterKnife.Finder finder, final com.melnevan.tianshui.RegistDeviceActivity target, Object source) {
    View view;
    // The quoted description names the field and appears in the error ButterKnife raises when the
    // id is absent from the layout. The cast on the next line fails at once if the layout uses a
    // different widget type.
    view = finder.findRequiredView(source, R.id.img_friend_avatar, "field 'imgAvatar'");
    target.imgAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.edt_nick_name, "field 'edtNickName'");
    target.edtNickName = (EditText) view;
    // The elder, child and pet containers are all bound whatever registration type is chosen, so
    // the layout must contain every section.
    view = finder.findRequiredView(source, R.id.ll_add_elder, "field 'llAddElder'");
    target.llAddElder = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.edt_elder_name, "field 'edtElderName'");
    target.edtElderName = (EditText) view;
    view = finder.findRequiredView(source, R.id.radio_elder_gender, "field 'rgElderGender'");
    target.rgElderGender = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.radio_elder_male, "field 'rbElderMale'");
    target.rbElderMale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.radio_elder_female, "field 'rbElderFemale'");
    target.rbElderFemale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.txt_elder_birthday, "field 'txtElderBirthday'");
    target.txtElderBirthday = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_elder_blood_type, "field 'txtElderBloodType'");
    target.txtElderBloodType = (TextView) view;
    view = finder.findRequiredView(source, R.id.edt_elder_medical_history, "field 'edtElderMedicalHistory'");
    target.edtElderMedicalHistory = (EditText) view;
    view = finder.findRequiredView(source, R.id.ll_add_child, "field 'llAddChild'");
    target.llAddChild = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.edt_child_name, "field 'edtChildName'");
    target.edtChildName = (EditText) view;
    view = finder.findRequiredView(source, R.id.radio_child_gender, "field 'rgChildGender'");
    target.rgChildGender = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.radio_child_male, "field 'rbChildMale'");
    target.rbChildMale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.radio_child_female, "field 'rbChildFemale'");
    target.rbChildFemale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.txt_child_birthday, "field 'txtChildBirthday'");
    target.txtChildBirthday = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_child_blood_type, "field 'txtChildBloodType'");
    target.txtChildBloodType = (TextView) view;
    view = finder.findRequiredView(source, R.id.ll_add_pet, "field 'llAddPet'");
    target.llAddPet = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.radio_pet_gender, "field 'rgPetGender'");
    target.rgPetGender = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.radio_pet_male, "field 'rbPetMale'");
    target.rbPetMale = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.radio_pet_female, "field 'rbPetFemale'");
    target.rbPetFemale = (RadioButton) view;
    // Contact, address and serial-number fields are bound for all registration types alike.
    view = finder.findRequiredView(source, R.id.edt_contact_name, "field 'edtContactName'");
    target.edtContactName = (EditText) view;
    view = finder.findRequiredView(source, R.id.edt_contact_num, "field 'edtContactNum'");
    target.edtContactNum = (EditText) view;
    view = finder.findRequiredView(source, R.id.edt_second_contact_name, "field 'edtSecContactName'");
    target.edtSecContactName = (EditText) view;
    view = finder.findRequiredView(source, R.id.edt_second_contact_num, "field 'edtSecContactNum'");
    target.edtSecContactNum = (EditText) view;
    view = finder.findRequiredView(source, R.id.txt_province_city, "field 'txtProviceCity'");
    target.txtProviceCity = (TextView) view;
    view = finder.findRequiredView(source, R.id.edt_detail_addr, "field 'edtDetailAddr'");
    target.edtDetailAddr = (EditText) view;
    view = finder.findRequiredView(source, R.id.txt_serial_num, "field 'txtSerialNum'");
    target.txtSerialNum = (TextView) view;
  }

  /**
   * Reverses inject field by field, dropping the references to views, so any field later added to
   * inject needs a matching null here. After this call the activity's view fields must not be used
   * until inject runs again.
   */
  public static void reset(com.melnevan.tianshui.RegistDeviceActivity target) {
    target.imgAvatar = null;
    target.edtNickName = null;
    target.llAddElder = null;
    target.edtElderName = null;
    target.rgElderGender = null;
    target.rbElderMale = null;
    target.rbElderFemale = null;
    target.txtElderBirthday = null;
    target.txtElderBloodType = null;
    target.edtElderMedicalHistory = null;
    target.llAddChild = null;
    target.edtChildName = null;
    target.rgChildGender = null;
    target.rbChildMale = null;
    target.rbChildFemale = null;
    target.txtChildBirthday = null;
    target.txtChildBloodType = null;
    target.llAddPet = null;
    target.rgPetGender = null;
    target.rbPetMale = null;
    target.rbPetFemale = null;
    target.edtContactName = null;
    target.edtContactNum = null;
    target.edtSecContactName = null;
    target.edtSecContactNum = null;
    target.txtProviceCity = null;
    target.edtDetailAddr = null;
    target.txtSerialNum = null;
  }
}
