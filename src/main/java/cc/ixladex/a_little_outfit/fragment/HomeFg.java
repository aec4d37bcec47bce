/*
 * Home screen that loads the list of menus, turns it into a row of selectable text tabs inside a
 * horizontal scroll view, and shows the selected menu's videos in a paged two-column grid.
 * initData requests the menus. Their reply builds the tabs and loads page 0 of the first menu. Tab
 * clicks, swipe refresh, scroll-to-end and the result from the menu screen all go through
 * getVideo. They share page_index, load_size, menuId and the loading counter. A page-0 reply
 * replaces mDatas and later pages are appended. Each video reply is checked against menuId when it
 * arrives, so a slow reply for a tab that has since been left does not reach the grid.
 */
package cc.ixladex.a_little_outfit.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.MeumListEntity;
import cc.ixladex.a_little_outfit.Entity.MeunEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.activity.MainAc;
import cc.ixladex.a_little_outfit.activity.MeumAc_;
import cc.ixladex.a_little_outfit.activity.VoiceAc_;
import cc.ixladex.a_little_outfit.adapter.CommonAdapter;
import cc.ixladex.a_little_outfit.adapter.ViewHolder;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.Tools;
import cc.ixladex.commonlib.util.UITools;
import cc.ixladex.commonlib.widget.RoundAngleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFg extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    TabLayout tabLayout;
    ImageView im_meum;
    ViewPager viewpager;
    ImageLoader imageLoader = ImageLoader.getInstance();
    LinearLayout rl_content;
    GridView gr_view;
    /**
     * Menus from getAllPage, in the same order as the tab views, so a tab's child index also
     * indexes this list.
     */
    List<MeunEntity> meumListData = new ArrayList<>();
    /**
     * Tab captions, filled from the menu names in initTitle.
     */
    List<String> dataTitle = new ArrayList<>();
    MainAc mainAc;
    int selectedTab = 0;
    SwipeRefreshLayout id_swipe_lys;
    List<VideoEntity> mDatas = new ArrayList<VideoEntity>();
    HorizontalScrollView svContent;
    LinearLayout llContent;
    int mScrollX = 0;
    /**
     * Pending scroll to a tab. It is kept so that a newer selection can cancel a scroll that has
     * not run yet.
     */
    private Runnable mTabSelector;
    /**
     * menuId holds the menu id used by refresh, load-more and the menu screen result. selectedTab
     * holds the selected tab position.
     */
    int menuId = 0;
    /**
     * page_index is the next page to request, and load_size is the size of the last accepted
     * reply. A reply shorter than page_size ends paging for the current menu.
     */
    int page_index;
    CommonAdapter<VideoEntity> gvadapter;
    int page_size = 6;
    int load_size = 6;
    /** Video requests in flight; load-more waits until none is left. */
    int loading;

    @Override
    public View initView() {
        View view = View.inflate(context, R.layout.fg_home, null);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewpager = view.findViewById(R.id.viewpager);
        rl_content = view.findViewById(R.id.rl_content);
        rl_content.setOnClickListener(this);
        svContent = view.findViewById(R.id.svContent);
        llContent = view.findViewById(R.id.llContent);
        // The fragment assumes its host is MainAc; later progress and init calls go through this
        // cast.
        mainAc = (MainAc) context;
        mainAc.init();
        im_meum = view.findViewById(R.id.im_meum);
        gr_view = view.findViewById(R.id.gr_view);

        id_swipe_lys = view.findViewById(R.id.id_swipe_lys);
        id_swipe_lys.setOnRefreshListener(this);
        id_swipe_lys.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        page_index = 0;
        gr_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a scroll comes to rest with the last grid item visible, request the next
                // page of the current menu, unless a request is still in flight.
                if (scrollState == SCROLL_STATE_IDLE && loading == 0 && gr_view.getLastVisiblePosition() == (gr_view.getCount() - 1)) {
                    //加载更多功能的代码
                    if (meumListData != null) {
                        getVideo("", menuId);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        im_meum.setOnClickListener(this);
        return view;
    }

    /**
     * Runs once the menu reply has arrived. It adds the names to dataTitle, then rebuilds
     * llContent with one TextView per title, so child i stands for meumListData.get(i).
     */
    private void initTitle() {
        for (int i = 0; i < meumListData.size(); i++) {
            dataTitle.add(meumListData.get(i).name);
        }
        llContent.removeAllViews();
        for (int i = 0; i < dataTitle.size(); i++) {
            String title = dataTitle.get(i);
            TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_ll_tv, null);
            // The first tab starts selected, matching the first menu that setViewpage loads.
            if (i == 0) {
                tv.setSelected(true);
            }
            tv.setText(title);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks every tab. The clicked one is selected, scrolled toward the centre and
                    // starts a fresh load; the others are deselected.
                    for (int childIndex = 0; childIndex < llContent.getChildCount(); childIndex++) {

                        TextView tv = (TextView) llContent.getChildAt(childIndex);
                        if (tv == v) {
                            animateToTab(childIndex);
                            tv.setSelected(true);
                            MeunEntity meunEntity = meumListData.get(childIndex);
                            // Paging is reset so the end-of-list check in getVideo cannot refuse
                            // the new menu's first page. menuId is set before the request so that
                            // its reply passes the menuId check.
                            page_size = 6;
                            load_size = 6;
                            page_index = 0;
                            menuId = meunEntity.id;
                            selectedTab = childIndex;
                            mainAc.progress("加载中...");
                            getVideo("", menuId);
                        } else {
                            tv.setSelected(false);
                        }
                    }
                }
            });
            llContent.addView(tv);
        }
    }

    /**
     * Scrolls svContent so the given tab sits in the middle of the screen. Example: a tab at left
     * 700 px, 200 px wide, on a 1080 px screen scrolls to 700 - (1080 - 200) / 2 = 260. Removing
     * the earlier runnable means two quick selections scroll only to the latest tab.
     */
    private void animateToTab(int position) {
        final View tabView = llContent.getChildAt(position);
        if (mTabSelector != null) {
            svContent.removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            public void run() {

                final int scrollPos = tabView.getLeft()
                        - (getActivity().getWindowManager().getDefaultDisplay()
                        .getWidth() - tabView.getWidth()) / 2;
                svContent.smoothScrollTo(scrollPos, 0);
                // Cleared so the next call has nothing stale to cancel.
                mTabSelector = null;
            }
        };
        svContent.post(mTabSelector);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initData() {
        // getAllPage is asynchronous, so setAdapter runs before any menu arrives. The grid starts
        // empty, and gvadapter exists before the first video reply calls notifyDataSetChanged.
        getAllPage();
        setAdapter();
    }

    /**
     * Called from the menu reply. It builds the tabs and loads page 0 of the first menu, the tab
     * that initTitle marks selected. At least one menu is required, since get(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    private void setViewpage() {
        initTitle();
        mainAc.progress("加载中...");
        menuId = meumListData.get(0).id;
        getVideo("", menuId);
    }

    private void setAdapter() {
        gvadapter = new CommonAdapter<VideoEntity>(context, mDatas, R.layout.item_gv_list) {
            @Override
            public void convert(ViewHolder helper, VideoEntity item, int position) {
                helper.setText(R.id.tv_name, item.title);
                RoundAngleImageView imageView = helper.getView(R.id.im_name);


                DisplayMetrics dm = new DisplayMetrics();
                ((MainAc) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Half the screen width after UITools.dip2px(30) is taken off, with a height of
                // 70% of that. Example: 1080 px and a result of 90 give 495 by 346.
                int width = (dm.widthPixels - UITools.dip2px(30)) / 2;
                imageView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width
                        * 0.7)));

                // imageoption builds a new options object for every bound cell.
                imageLoader.displayImage(item.img_url, imageView,imageoption());
            }
        };

        gr_view.setAdapter(gvadapter);

        gr_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, VoiceAc_.class);
                Bundle bundle = new Bundle();
                // The tapped video goes to VoiceAc_ as a Serializable extra under the key
                // VideoEntity.
                bundle.putSerializable("VideoEntity", mDatas.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_meum:
                Intent intent = new Intent(context, MeumAc_.class);
                // Passes the current tab position. The menu chosen there comes back through
                // onActivityResult with request code 1.
                intent.putExtra("isSelect", selectedTab);
                startActivityForResult(intent, 1);

                break;
        }
    }

    private void getAllPage() {

        APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);
        final String unique_id = "" + Tools.getUniqueId(context);

        Call<BaseResponseEntity<List<MeunEntity>>> call = apiFactory.getAllPage(App.getUserEntity().id, unique_id);
        call.enqueue(new Callback<BaseResponseEntity<List<MeunEntity>>>() {
            @Override
            public void onResponse(Call<BaseResponseEntity<List<MeunEntity>>> call, Response<BaseResponseEntity<List<MeunEntity>>> response) {
                Log.e("ok", " " + response.body() + "   ");
                // Tabs are built only from a successful reply with a body. A null body shows no
                // message at all.
                if (response.body() != null) {

                    if (response.isSuccessful() && response.body().isSuccessful()) {
                        meumListData.addAll(response.body().data);
                        MeumListEntity meumListEntity = new MeumListEntity();
                        meumListEntity.meunEntitiesl = response.body().data;
                        App.setmeumListEntity(meumListEntity);
                        setViewpage();
                    } else {
                        App.toast("载失败...");
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponseEntity<List<MeunEntity>>> call, Throwable t) {
                App.toast("网络连接失败");
            }
        });
    }

    private void getVideo(String text, int id) {
        ((MainAc) context).hideProgress();
        // Refused only when the last reply was short and this is not page 0. Tab changes, refresh
        // and menu results all reset page_index to 0, so they always send a request. Example: with
        // page_size 6, a reply of 3 items sets load_size to 3, and the next scroll-to-end is
        // refused.
        if (load_size < page_size && page_index > 0) {
            // The refresh spinner is stopped here too, because no callback will run to stop it.
            id_swipe_lys.setRefreshing(false);

            App.toast("没有更多");
            mainAc.hideProgress();
            mainAc.hideProgress();
        } else {

            APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);

            Call<BaseResponseEntity<List<VideoEntity>>> call = apiFactory.getVideo(App.getUserEntity().id, Tools.getUniqueId(context), id, text, page_index, page_size);
            // Counted before enqueue and decremented in both callbacks, so load-more stays blocked
            // until every request has finished.
            loading++;
            call.enqueue(new Callback<BaseResponseEntity<List<VideoEntity>>>() {
                @Override
                public void onResponse(Call<BaseResponseEntity<List<VideoEntity>>> call, Response<BaseResponseEntity<List<VideoEntity>>> response) {
                    ((MainAc) context).hideProgress();
                    id_swipe_lys.setRefreshing(false);
                    loading--;
                    Log.e("ok", " " + response.body() + "   ");
                    // A reply for a menu that is no longer selected is dropped.
                    if (response.body() != null && id == menuId) {
                        if (response.isSuccessful() && response.body().isSuccessful()) {

                            // Kept for the end-of-list check, and updated only by replies for the
                            // selected menu.
                            load_size = response.body().data.size();
                            if (page_index == 0) {
                                mDatas.clear();
                            }
                            // Advances only on an accepted reply, so a failed or dropped reply
                            // leaves the same page to be asked for again.
                            page_index++;
                            mDatas.addAll(response.body().data);
                            gvadapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponseEntity<List<VideoEntity>>> call, Throwable t) {
                    ((MainAc) context).hideProgress();
                    id_swipe_lys.setRefreshing(false);
                    loading--;
                    App.toast("网络连接失败");
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Restarts the selected menu at page 0, and the reply replaces mDatas.
        page_index = 0;
        mainAc.progress("加载中...");

        getVideo("", menuId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent leaves the current tab and grid unchanged.
        if(data!=null){
            // index carries a menu id and i a tab position. Both are unboxed, so a missing extra
            // throws NullPointerException.
            menuId = (int) data.getExtras().get("index");
            int i = (int) data.getExtras().get("i");
            page_size = 6;
            load_size = 6;
            page_index = 0;
            // Selection is updated as for a tab click, but chosen by the returned position i
            // rather than by a clicked view.
            for (int childIndex = 0; childIndex < llContent.getChildCount(); childIndex++) {
                TextView tv = (TextView) llContent.getChildAt(childIndex);
                if (childIndex == i) {
                    tv.setSelected(true);
                } else {
                    tv.setSelected(false);
                }
            }
            selectedTab = i;
            animateToTab(i);
            mainAc.progress("加载中...");

            getVideo("", menuId);
        }
    }

    /**
     * bg_img is shown while loading, for an empty URI and on failure. Images are cached in memory
     * and on disk, downsampled by a whole-number factor and decoded as RGB_565, which uses 2 bytes
     * per pixel instead of 4.
     */
    public DisplayImageOptions imageoption() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_img)
                .showImageForEmptyUri(R.drawable.bg_img)
                .showImageOnFail(R.drawable.bg_img)
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }
}
