/*
 * Lets the user pick a province, city and county from three cascading spinners, each filled from
 * the same gazetteer endpoint, where the parent's id is sent as "supCode" and no code at all is
 * sent for provinces. Choosing a province replaces both lower spinners with a placeholder and
 * fetches its cities. Choosing a city does the same for counties. Each response is dropped if the
 * province or city name it was requested for is no longer current. An optional "cAdMc" extra of
 * three space-separated names preselects a matching entry at every level, and showChoose hands
 * back the chosen names and ids as the result.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.AddrItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddrSpinActivity extends TopBannerActivity {
    /**
     * City name arrays keyed by province name, stored as each city list arrives.
     */
    private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();
    private Spinner provinceSpinner = null;
    private Spinner citySpinner = null;
    private Spinner countySpinner = null;
    ArrayAdapter<String> provinceAdapter = null;
    ArrayAdapter<String> cityAdapter = null;
    ArrayAdapter<String> countyAdapter = null;

    private String[] province;
    private List<AddrItem> mProvinceResponse;
    List<AddrItem> mCityResponse;
    List<AddrItem> mAreaResponse;
    /**
     * Name of the currently selected province. It acts as a token so late city responses for an
     * earlier choice are discarded, and repeated selection events for the same item do not
     * refetch.
     */
    private String mCurrentProviceName;
    /**
     * Name of the currently selected city, used the same way for county responses; reset to null
     * whenever the province changes.
     */
    private String mCurrentCityName;
    /**
     * Last selected indexes, read by showChoose to pick items from the response lists. Being
     * static, they are shared by every instance of this activity.
     */
    static int provincePosition = 0;
    static int cityPosition = 0;
    static int areaPosition = 0;
    /**
     * Names split on single spaces; a value such as "P C A" gives three parts, and preselection
     * only happens when there are exactly three.
     */
    String[] cAdMc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and title are handed to the base class before its onCreate runs.
        setActivityView(R.layout.activity_addr_spin,R.string.title_activity_addr_spin);
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
		if (intent.getExtras() != null) {
			cAdMc = intent.getExtras().getString("cAdMc").split(" ");
		}
        initView();
        // The province request is sent before the spinners are bound, and its callback uses
        // provinceSpinner, so the callback must run after setSpinner has finished.
        getProvinceList();
        setSpinner();
    }

    private void initView(){
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A message with what == 1 requests the province list again; any other message is ignored.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    getProvinceList();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void setSpinner() {
        // 绑定布局文件的相关控件
        provinceSpinner = (Spinner) this.findViewById(R.id.spin_province);
        citySpinner = (Spinner) this.findViewById(R.id.spin_city);
        countySpinner = (Spinner) this.findViewById(R.id.spin_county);
        // provinceSpinner是布局文件中建立的Spinner控件
        // 并且为其添加监听事件
        provinceSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long arg3) {
                        // 当用户选择了省市之后，给相应的两个市与县的spinner赋值
                        if (mProvinceResponse != null) {
                            // Position indexes mProvinceResponse directly, because the province
                            // adapter was built from that list in the same order.
                            String choosedProvinceName = mProvinceResponse.get(position).cName;
                            // Only a real change of province resets the lower levels, so a
                            // repeated event for the same item does not refetch.
                            if (!choosedProvinceName.equals(mCurrentProviceName)) {
                                mCurrentProviceName = mProvinceResponse.get(position).cName;
                                // Clearing the city name and both lists makes showChoose refuse to
                                // return a result until the new lists arrive, and stops a stale
                                // county response from matching.
                                mCurrentCityName = null;

                                mCityResponse = null;
                                // The single placeholder item keeps the spinner usable while the
                                // request is pending. Its selection event is ignored because
                                // mCityResponse is null.
                                cityAdapter = new ArrayAdapter<String>(AddrSpinActivity.this, R.layout.spinner_display_style, new String[]{"请等待"});
                                citySpinner.setAdapter(cityAdapter);

                                mAreaResponse = null;
                                countyAdapter = new ArrayAdapter<String>(AddrSpinActivity.this,
                                        R.layout.spinner_display_style, new String[]{"请等待"});
                                countySpinner.setAdapter(countyAdapter);

                                // The province name is passed along so the callback can check it
                                // against mCurrentProviceName when the response comes back.
                                getCityList(mProvinceResponse.get(position).id ,mCurrentProviceName);
                                provincePosition = position;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // 当用户选择了市之后，给相应的区/县的spinner赋值
                if ((mCityResponse!= null)&& (mCityResponse.get(position) != null) ) {
                    String choosedCityName = mCityResponse.get(position).cName;
                    if (!choosedCityName.equals(mCurrentCityName)) {
                        mCurrentCityName = choosedCityName;
                        mAreaResponse = null;
                        countyAdapter = new ArrayAdapter<String>(AddrSpinActivity.this,
                                R.layout.spinner_display_style, new String[]{"请等待"});
                        countySpinner.setAdapter(countyAdapter);


                        // The city name travels with the request and acts as the staleness token
                        // checked in getAreaList.
                        getAreaList(mCityResponse.get(position).id,choosedCityName);
                        cityPosition = position;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Counties have no level below them, so only the index is kept for showChoose.
                areaPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Fetches the cities of one province by its id. On success it fills citySpinner and selects
     * the city named in cAdMc[1], or the first city if none matches.
     */
    private void getCityList(String provinceCode ,final String provinceName){
        //组装参数
        ApiParams param = new ApiParams();
        param.put("supCode", provinceCode);
        executeRequest("gazetteer/findGazetteerList.action",param, -1, new Response.Listener<APIResult>(){

            @Override
            public void onResponse(APIResult response) {
                if(response==null){
                    SafeCloudApp.toast(R.string.data_null);
                    return;
                }
                // States 0 and 2 are both treated as success, and result holds JSON array text
                // that is parsed into AddrItem objects.
                if (response.state==0|| response.state==2) {
                    if(response.result==null){
                        SafeCloudApp.toast(R.string.server_failed);
                        return;
                    }
                    // If the user chose province A and then B before A's cities arrived, A's
                    // response carries "A", which no longer equals the current name, so it is
                    // dropped.
                    if (!provinceName.equals(mCurrentProviceName)) {
                        return;
                    }
                    mCityResponse=JSONArray.parseArray(response.result, AddrItem.class);
                    // Defaults to the first entry. If several names match, the last match wins.
                    int pos = 0;
                    String[] mCitiesDatas = new String[mCityResponse.size()];
                    for (int i = 0; i < mCityResponse.size(); i++) {
                        mCitiesDatas[i] = mCityResponse.get(i).cName;
                        if (cAdMc != null && cAdMc.length == 3 && cAdMc[1].equals(mCityResponse.get(i).cName)) {
                            pos = i;
                        }
                    }
                    L.i(provinceName+" provinceName "+mCitiesDatas.toString());
                    mCitisDatasMap.put(provinceName, mCitiesDatas);
                    // 市区列表数据适配器
                    cityAdapter = new ArrayAdapter<String>(AddrSpinActivity.this,
                            R.layout.spinner_display_style,
                            mCitiesDatas);
                    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    citySpinner.setAdapter(cityAdapter);
                    // Passing true for animate makes the change happen at once, so the city
                    // listener fires and chains the county fetch for the preselected city.
                    citySpinner.setSelection(pos, true);
                    return;
                }

                // A state 1 failure is shown only if this request was sent after the last login
                // time. Code 100 shows a re-login popup, then after 2000 ms clears the login info,
                // opens LoginActivity and closes this screen.
                if (response.state==1 && requestTime>getMyLoginTime()){
                    if (response.code==100){
                        showInfoPopup(getString(R.string.your_need_to_relogin), null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.clearLoginInfo();
                                Intent intent = new Intent(getApplication(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, 2000);
                    }else {
                        showInfoPopup(response.message, null);
                    }
                }
            }
        });
    }
    /**
     * Fetches the counties of one city by its id, using the same success and failure handling as
     * getCityList but checking against mCurrentCityName.
     */
    private void getAreaList(String cityCode,final String cityName){
        //组装参数
        ApiParams params = new ApiParams();
        params.with("supCode", cityCode);
        executeRequest("gazetteer/findGazetteerList.action",params, -1, new Response.Listener<APIResult>(){

            @Override
            public void onResponse(APIResult response) {
                if(response==null){
                    SafeCloudApp.toast(R.string.data_null);
                    return;
                }
                if (response.state==0|| response.state==2) {
                    if(response.result==null){
                        SafeCloudApp.toast(R.string.server_failed);
                        return;
                    }
                    // This drops county lists for a city that is no longer the one selected.
                    if (!cityName.equals(mCurrentCityName)) {
                        return;
                    }
                    mAreaResponse=JSONArray.parseArray(response.result, AddrItem.class);
                    String[] mAreasDatas = new String[mAreaResponse.size()];
                    int pos = 0;
                    for (int i = 0; i < mAreaResponse.size(); i++) {
                        mAreasDatas[i] = mAreaResponse.get(i).cName;
                        // Preselects the county named in the third part of cAdMc, otherwise the
                        // first county.
                        if (cAdMc != null && cAdMc.length == 3 && cAdMc[2].equals(mAreaResponse.get(i).cName)) {
                            pos = i;
                        }
                    }
                    countyAdapter = new ArrayAdapter<String>(AddrSpinActivity.this,
                            R.layout.spinner_display_style, mAreasDatas);
                    countyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    countySpinner.setAdapter(countyAdapter);
                    // Sets the selection right away, so the county listener records areaPosition
                    // for the preselected item.
                    countySpinner.setSelection(pos, true);
                    return;
                }

                if (response.state==1 && requestTime>getMyLoginTime()){
                    if (response.code==100){
                        showInfoPopup(getString(R.string.your_need_to_relogin),null);
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                MainActivity.clearLoginInfo();
                                Intent intent=new Intent(getApplication(),LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },2000);
                    }else {
                        showInfoPopup(response.message,null);
                    }
                }
            }
        });
    }

    /**
     * Requests the top level with no supCode. On success it fills provinceSpinner and selects the
     * province from cAdMc[0], or the first one.
     */
    private void getProvinceList(){
        //组装参数
        ApiParams param = new ApiParams();
        executeRequest("gazetteer/findGazetteerList.action",param, -1, new Response.Listener<APIResult>(){

            @Override
            public void onResponse(APIResult response) {
                if(response==null){
                    SafeCloudApp.toast(R.string.data_null);
                    return;
                }
                if (response.state==0|| response.state==2) {
                    if(response.result==null){
                        SafeCloudApp.toast(R.string.server_failed);
                        return;
                    }
                    mProvinceResponse=JSONArray.parseArray(response.result, AddrItem.class);
                    // 省列表
                    province = new String[mProvinceResponse.size()];
                    int pos = 0;
                    for (int i = 0; i < mProvinceResponse.size(); i++) {
                        province[i] = mProvinceResponse.get(i).cName;
                        if(cAdMc!=null && cAdMc.length==3 && cAdMc[0].equals(mProvinceResponse.get(i).cName)){
                            pos=i;
                        }
                    }
                    // 省列表数据适配器
                    provinceAdapter = new ArrayAdapter<String>(AddrSpinActivity.this,R.layout.spinner_display_style, province);
                    provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    provinceSpinner.setAdapter(provinceAdapter);
                    // This selection fires the province listener, which starts the city fetch,
                    // then the county fetch, so the whole chain unfolds from this one call.
                    provinceSpinner.setSelection(pos, true);
                    return;
                }

                if (response.state==1 && requestTime>getMyLoginTime()){
                    if (response.code==100){
                        showInfoPopup(getString(R.string.your_need_to_relogin),null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.clearLoginInfo();
                                Intent intent=new Intent(getApplication(),LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        },2000);
                    }else {
                        showInfoPopup(response.message, null);
                    }
                }
            }
        });
    }

    /**
     * Click handler that returns the chosen address only when all three lists have loaded and the
     * city and county lists are not empty.
     */
    public void showChoose(View view){
        if(mProvinceResponse==null || mCityResponse==null || mAreaResponse==null){
            SafeCloudApp.toast("省市区信息尚未初始化！");
            return;
        }
        if(mCityResponse.size()==0 || mAreaResponse.size()==0){
            return;
        }
        Intent in=new Intent();
        // "Area" is the three names joined by spaces, for example "P C A". "areaid" holds the
        // matching ids joined by commas in the same order.
        in.putExtra("Area", mCurrentProviceName+" "+mCityResponse.get(cityPosition).cName+" "+mAreaResponse.get(areaPosition).cName);
        in.putExtra("areaid", mProvinceResponse.get(provincePosition).id+","+(mCityResponse.size()==0?"":mCityResponse.get(cityPosition).id)+","+(mAreaResponse.size()==0?"":mAreaResponse.get(areaPosition).id));
        setResult(RESULT_OK, in);
        AddrSpinActivity.this.finish();
    }

}
