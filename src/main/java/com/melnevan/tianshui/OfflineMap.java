/*
 * Shows the user's offline map cities and lets them find, download, pause, resume and delete city
 * maps through the AMap OfflineMapManager. The manager's downloading and downloaded cities make up
 * localMapList, and LocalMapAdapter draws that list. A search field filters the manager's full
 * city list into searchMapList, and SearchMapAdapter draws that one. Tapping a search result
 * starts a download and switches back to the local list. The manager reports download progress
 * through onDownload, which calls updateView to rebuild localMapList and redraw it. The row
 * buttons, the search click handler and the state-0 rows all write mDownLoadingCity, which picks
 * the one row that gets a pause button.
 */
package com.melnevan.tianshui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapView;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;

public class OfflineMap extends TopBannerActivity implements OfflineMapManager.OfflineMapDownloadListener {

    /**
     * Created in onCreate but never placed in a layout here; it only receives the activity's
     * resume, pause and destroy calls.
     */
    private MapView mapView;
    private OfflineMapManager amapManager = null;
    ListView searchMapListView;
    ListView localMapListView;
    LinearLayout hint_txt;
    /**
     * One tap counter shared by every row's retry button, not kept per city; the pause buttons and
     * the state -1 button reset it to zero.
     */
    int hittimes = 0;
    private LocalMapAdapter lAdapter = null;
    private SearchMapAdapter searchAdapter = null;
    /**
     * Backs SearchMapAdapter; filled by the search watcher, and swapped in initView for the
     * manager's full city list.
     */
    private ArrayList<OfflineMapCity> searchMapList = new ArrayList<OfflineMapCity>();
    /**
     * Backs LocalMapAdapter: the manager's downloading cities followed by its downloaded cities,
     * rebuilt in place by updateView.
     */
    private ArrayList<OfflineMapCity> localMapList = new ArrayList<OfflineMapCity>();
    /**
     * Name of the city this screen last started downloading; getView compares it with each state-0
     * row to decide which row shows a pause button.
     */
    private String mDownLoadingCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and title go to the base class before super.onCreate runs, and initView comes
        // after it because initView looks up views in that layout.
        setActivityView(R.layout.activity_offline_map, R.string.title_activity_offline_map);
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // Passing this as the listener routes every download status change to onDownload.
        amapManager = new OfflineMapManager(this, this);
        initView();
    }


    private void initView() {

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        showRightButton();
        setRightButtonImage(R.drawable.melnevan_search);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearch();
            }
        });

        getSearchEdt().setHint(R.string.pls_search_add_city);
        // Rebuilds searchMapList from the manager's full city list on every text change.
        TextWatcher searchWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Cleared first so each keystroke replaces the results rather than adding to them.
                searchMapList.clear();
                String newText = s.toString();

                // A case-sensitive substring match: typing "州" keeps every city whose name
                // contains that character. Empty text puts every city back but leaves the current
                // view as it is.
                if (!TextUtils.isEmpty(newText)) {
                    switchToSearch();
                    for (OfflineMapCity item : amapManager
                            .getOfflineMapCityList()) {
                        if (item.getCity().contains(newText)) {
                            searchMapList.add(item);
                        }
                    }

                } else {
                    for (OfflineMapCity item : amapManager
                            .getOfflineMapCityList()) {
                        searchMapList.add(item);
                    }
                }
                searchAdapter.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable s) {

            }
        };
        getSearchEdt().addTextChangedListener(searchWatcher);

        searchMapListView =(ListView) findViewById(R.id.search_citylist);
        localMapListView = (ListView) findViewById(R.id.localmaplist);
        hint_txt = (LinearLayout) findViewById(R.id.hint_download);
        searchMapListView.setVisibility(View.GONE);
        localMapListView.setVisibility(View.VISIBLE);
        // Starts the search list with every offline city the manager knows, so the list has
        // content before anything is typed.
        searchMapList = amapManager.getOfflineMapCityList();
        searchAdapter = new SearchMapAdapter(this);
        searchMapListView.setAdapter(searchAdapter);

        // Picking a search result tries to start that city's download. If the manager refuses, all
        // downloads are paused and the request is tried once more.
        searchMapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    if (amapManager.downloadByCityName(searchMapList.get(position)
                            .getCity())) {
                        hideSearch();
                        switchToLocal();
                        updateView();
                        // Recorded only after the manager accepts the city, so the pause button
                        // appears on that row.
                        mDownLoadingCity = searchMapList.get(position).getCity();
                    } else {
                        // A false return means the manager did not take the request; pausing the
                        // current downloads gives the second attempt a chance to succeed.
                        amapManager.pause();
                        if (amapManager.downloadByCityName(searchMapList.get(position)
                                .getCity())) {
                            hideSearch();
                            switchToLocal();
                            updateView();
                            mDownLoadingCity = searchMapList.get(position).getCity();
                        } else {
                            // Both attempts were refused: the city name and list position are
                            // logged, and the user is asked to try later.
                            L.i(searchMapList.get(position).getCity()+position);
                            SafeCloudApp.toast(R.string.there_is_download_task_pls_try_later);

                        }
                    }
                } catch (AMapException e) {
                    // 出现下载中的异常，提示用户
                    e.printStackTrace();
                    SafeCloudApp.toast(e.getErrorMessage());
                }
                // Runs on every path, including refusal and exception, so the search panel always
                // closes after a pick.
                hideSearch();
            }
        });
        // Downloading cities are added before finished ones, so active downloads appear at the
        // top; updateView builds the list in the same order.
        for (OfflineMapCity item : amapManager.getDownloadingCityList()) {
            localMapList.add(item);
        }
        for (OfflineMapCity item : amapManager.getDownloadOfflineMapCityList()) {
            localMapList.add(item);
        }

        // An empty local list changes the title to the add-city prompt and shows the download
        // hint.
        if (localMapList.size() == 0) {
            localMapList = new ArrayList<OfflineMapCity>();
            setTitle(R.string.pls_search_add_city);
            hint_txt.setVisibility(View.VISIBLE);
        } else {
            setTitle(R.string.offline_map);
            hint_txt.setVisibility(View.GONE);
        }
        lAdapter = new LocalMapAdapter(this);
        localMapListView.setAdapter(lAdapter);

        // A long press asks for confirmation before deleting a city's offline map.
        localMapListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {
                // The city is looked up in localMapList when the dialog opens, so a rebuilt list
                // does not change which city Yes removes.
                final String city = localMapList.get(position).getCity();
                Dialog dialog = new AlertDialog.Builder(OfflineMap.this)
                        .setIcon(android.R.drawable.btn_star)
                        .setTitle(R.string.delete_offline_map)
                        .setMessage(
                                getString(R.string.pls_confirm_delete)+ city
                                        + getString(R.string.of_offline_map))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Removal is followed by updateView so the deleted city
                                        // leaves the list at once.
                                        amapManager.remove(city);
                                        updateView();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.show();
                // Returning true consumes the long press, so no normal item click fires after it.
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is destroyed before the map view, after the base class has finished its own
        // teardown.
        amapManager.destroy();
        mapView.onDestroy();
    }

    /**
     * The hint is hidden while searching, whatever the local list holds.
     */
    public void switchToSearch() {
        searchMapListView.setVisibility(View.VISIBLE);
        localMapListView.setVisibility(View.GONE);
        hint_txt.setVisibility(View.GONE);
    }

    @Override
    public void showSearch() {
        super.showSearch();
        hideLeftButton();
        switchToSearch();
        setRightButtonImage(R.drawable.search_close);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });
    }

    @Override
    public void hideSearch() {
        super.hideSearch();
        showLeftButton();
        switchToLocal();
        setRightButtonImage(R.drawable.melnevan_search);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearch();
            }
        });
    }

    /**
     * Unlike switchToSearch, the hint here depends on the local list: it is shown only when that
     * list is empty.
     */
    public void switchToLocal() {
        searchMapListView.setVisibility(View.GONE);
        localMapListView.setVisibility(View.VISIBLE);
        if (localMapList.size()==0){
            hint_txt.setVisibility(View.VISIBLE);

        }else{
            hint_txt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDownload(int status, int completeCode, String downName) {
        switch (status) {
            case -1:
                updateView();
                break;
            case 0:
                updateView();
                break;
            case 1:
                updateView();
                break;
            case 2:
                updateView();
                break;
            case 3:
                updateView();
                break;
            case 4:
                updateView();
                break;
            case 5:
                updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds localMapList in place rather than replacing it, because LocalMapAdapter reads that
     * field directly; then updates the title, the hint and the list view.
     */
    public void updateView() {
        localMapList.clear();
        for (OfflineMapCity item : amapManager.getDownloadingCityList()) {
            localMapList.add(item);
        }
        for (OfflineMapCity item : amapManager.getDownloadOfflineMapCityList()) {
            localMapList.add(item);
        }
        if (localMapList.size()==0){
            setTitle(R.string.pls_search_add_city);
            hint_txt.setVisibility(View.VISIBLE);
        }else{
            setTitle(R.string.offline_map);
            hint_txt.setVisibility(View.GONE);
        }
        lAdapter.notifyDataSetChanged();
    }

    /**
     * Sizes under 1 MiB show whole kibibytes, rounded down, and larger sizes show mebibytes to one
     * decimal. For example, 512000 gives "500K", 1048575 gives "1023K" and 3145728 gives "3.0M".
     */
    public String formatDataSize(long data) {
        String size = "";
        if (data < 1024 * 1024) {
            size = String.format("%dK",data / 1024);
        } else {
            size = String.format("%.1fM", data*1.0 / (1024 * 1024));
        }
        return size;
    }

    /**
     * Caches a local row's views in the row's tag, so recycled rows skip findViewById.
     */
    private class LocalViewHolder {
        TextView title, ratio, operation_txt;
        ImageView operation;
    }

    /**
     * Each row's text and its one operation button depend on the city's download state, and the
     * button's click handler acts on that city.
     */
    public class LocalMapAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public LocalMapAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return localMapList.size();
        }

        @Override
        public Object getItem(int index) {
            return localMapList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Each state branch sets the visibility of both controls, because a recycled row may still
         * show a previous city's settings. States not handled here leave whatever the recycled row
         * had.
         */
        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            LocalViewHolder holder = null;

            if (convertView == null) {
                // The row is inflated with no parent, so getView hands the new view back for
                // ListView to attach.
                convertView = inflater.inflate(R.layout.item_offline_localmap_list, null);
                holder = new LocalViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.city_name);
                holder.ratio = (TextView) convertView.findViewById(R.id.ratio);
                holder.operation = (ImageView) convertView.findViewById(R.id.operation);
                holder.operation_txt = (TextView) convertView.findViewById(R.id.txt_operation);
                convertView.setTag(holder);
            } else {
                holder = (LocalViewHolder) convertView.getTag();
            }

            final OfflineMapCity e = localMapList.get(index);
            holder.title.setText(e.getCity());

            // State 4 is shown as installed: it gets the installation-complete text and no
            // buttons.
            if (e.getState() == 4) {
                holder.operation.setVisibility(View.INVISIBLE);
                holder.operation_txt.setVisibility(View.GONE);
                holder.ratio.setText(R.string.installation_complete);
            } else if (e.getState() == 2) {
                // State 2 hides the image button and shows the text label with the downloaded
                // percentage. The pause listener is still attached to the hidden button.
                holder.operation.setVisibility(View.GONE);
                holder.operation_txt.setVisibility(View.VISIBLE);
                holder.ratio.setText(getString(R.string.have_downloaded)+ e.getcompleteCode()+ "%");
                holder.operation.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hittimes = 0;
                        amapManager.pause();
                        L.i("offline parsed");
                        updateView();
                    }
                });
            } else if (e.getState() == 0) {
                // State 0 shows a pause button only on the row for mDownLoadingCity. Any other
                // state-0 row asks the manager to download the city as soon as it is drawn.
                L.i(e.getState()+"");
                // 当前正在下载的城市显示暂停按钮，否则尝试开始下载
                if (mDownLoadingCity!=null&&mDownLoadingCity.equals(e.getCity())) {
                    holder.operation.setVisibility(View.VISIBLE);
                    holder.operation_txt.setVisibility(View.GONE);
                    holder.operation.setImageResource(R.drawable.icon_pause);
                    holder.ratio.setText(getString(R.string.is_downloading)
                            + e.getcompleteCode() + "%");
                    holder.operation.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            hittimes=0;
                            amapManager.pause();
                            L.i("offline parsed");
                            updateView();
                        }
                    });
                } else {
                    try {
                        // If the manager accepts the request, the row only records the city; the
                        // next updateView redraws it with the pause button.
                        if (amapManager.downloadByCityName(e.getCity())) {
                            mDownLoadingCity = e.getCity();
                        } else {
                            holder.operation.setVisibility(View.GONE);
                            holder.operation_txt.setVisibility(View.VISIBLE);
                            holder.ratio.setText(getString(R.string.have_downloaded)
                                    + e.getcompleteCode() + "%");
                        }
                    } catch (AMapException e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (e.getState() == 3) {
                // States 3 and 5 show a download button that stops the manager and re-requests
                // this city.
                holder.operation.setVisibility(View.VISIBLE);
                holder.operation_txt.setVisibility(View.INVISIBLE);
                holder.ratio.setText(getString(R.string.have_downloaded)
                        + e.getcompleteCode() + "%");
                holder.operation
                        .setImageResource(R.drawable.icon_download);
                holder.operation
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // hittimes counts up from 0 to 4; the fifth tap in a row removes
                                // the city's data before the new download request and resets the
                                // counter.
                                if (hittimes > 3) {
                                    amapManager.remove(e.getCity());
                                    hittimes = 0;
                                } else {
                                    hittimes++;
                                }
                                // stop is called before the new request, whether or not the city
                                // was removed.
                                amapManager.stop();
                                try {
                                    amapManager
                                            .downloadByCityName(e.getCity());
                                    mDownLoadingCity=e.getCity();
                                } catch (AMapException e1) {
                                    e1.printStackTrace();
                                }
                                updateView();
                            }
                        });
            } else if (e.getState() == 5) {
                // Same display and retry handling as state 3, sharing the same hittimes counter.
                holder.operation.setVisibility(View.VISIBLE);
                holder.operation_txt.setVisibility(View.INVISIBLE);
                holder.ratio.setText(getString(R.string.have_downloaded)
                        + e.getcompleteCode() + "%");
                holder.operation
                        .setImageResource(R.drawable.icon_download);
                holder.operation
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (hittimes > 3) {
                                    amapManager.remove(e.getCity());
                                    hittimes = 0;
                                } else {
                                    hittimes++;
                                }
                                amapManager.stop();
                                try {
                                    amapManager
                                            .downloadByCityName(e.getCity());
                                    mDownLoadingCity=e.getCity();
                                } catch (AMapException e1) {
                                    e1.printStackTrace();
                                }
                                updateView();
                            }
                        });
            } else if (e.getState() == 1) {
                // State 1 shows the unzipping percentage and no buttons, so the user cannot act on
                // the city while it unzips.
                holder.operation.setVisibility(View.INVISIBLE);
                holder.operation_txt.setVisibility(View.INVISIBLE);
                holder.ratio.setText(getString(R.string.is_unzipping)
                        + e.getcompleteCode() + "%");
            } else if (e.getState() == -1) {
                // State -1 shows a download button with no progress text; tapping it removes the
                // city and downloads it again.
                holder.operation.setVisibility(View.VISIBLE);
                holder.operation_txt.setVisibility(View.GONE);
                holder.operation
                        .setImageResource(R.drawable.icon_download);
                holder.ratio.setText("");

                holder.operation
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hittimes = 0;
                                // The old data is removed before the new request, so the download
                                // starts from scratch.
                                amapManager.remove(e.getCity());
                                try {
                                    if (amapManager.downloadByCityName(e.getCity())) {
                                        mDownLoadingCity=e.getCity();
                                        L.i("offline download "+e.getCity()+" succeed");
                                    } else {
                                        L.i("offline download "+e.getCity()+" failed");
                                    }
                                } catch (AMapException e1) {
                                    e1.printStackTrace();
                                }

                                updateView();
                            }
                        });
            }
            return convertView;
        }
    }

    /**
     * Search rows cache only the city name view.
     */
    private class SearchViewHolder {
        TextView title;
    }

    /**
     * Draws searchMapList, which the search watcher rebuilds and then refreshes through
     * notifyDataSetChanged.
     */
    public class SearchMapAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SearchMapAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return searchMapList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchMapList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            SearchViewHolder holder = null;
            if (convertView == null) {
                // Reuses the local-map row layout and hides its operation label once, at
                // inflation, since search rows only show a name.
                convertView = inflater.inflate(R.layout.item_offline_localmap_list, null);
                holder = new SearchViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.city_name);
                TextView operation_txt = (TextView) convertView.findViewById(R.id.txt_operation);
                operation_txt.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (SearchViewHolder) convertView.getTag();
            }
            OfflineMapCity e = searchMapList.get(index);
            // Shows the name followed by the formatted download size, for example "Beijing(3.0M)".
            holder.title.setText(e.getCity() + "("+ formatDataSize(e.getSize()) + ")");

            return convertView;
        }
    }



}
