/*
 * Shows one menu's videos in a two-column grid that fills page by page from the video endpoint,
 * with swipe-to-refresh and load-more when a scroll stops at the end. The constructor only builds
 * the view. initData must run afterwards to attach the adapter, send the first request and
 * register a broadcast receiver whose search text restarts paging. Every request goes through
 * getVideo, which shares page_index, load_size, text and the loading counter with the scroll,
 * refresh and receiver paths. A reply for page 0 replaces mDatas and later pages are appended. The
 * context is cast to MainAc throughout, so the pager works only inside that activity.
 */
package cc.ixladex.a_little_outfit.base;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cc.ixladex.a_little_outfit.Entity.BaseResponseEntity;
import cc.ixladex.a_little_outfit.Entity.MeunEntity;
import cc.ixladex.a_little_outfit.Entity.VideoEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.activity.MainAc;
import cc.ixladex.a_little_outfit.activity.VoiceAc_;
import cc.ixladex.a_little_outfit.adapter.CommonAdapter;
import cc.ixladex.a_little_outfit.adapter.ViewHolder;
import cc.ixladex.a_little_outfit.app.App;
import cc.ixladex.a_little_outfit.http.APIFactory;
import cc.ixladex.a_little_outfit.http.RetrofitFactory;
import cc.ixladex.commonlib.util.Tools;
import cc.ixladex.commonlib.util.UITools;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProgressPager implements SwipeRefreshLayout.OnRefreshListener {

    public final Context context;
    public View rootView;
    /**
     * Number of items asked for per request; a reply shorter than this marks the last page.
     */
    int page_size = 6;
    /**
     * Size of the last reply. It starts equal to page_size so the first request is never refused.
     * Example: a reply of 4 items gives 4 < 6, so once page_index is above 0 the next getVideo
     * only shows a toast.
     */
    int load_size = 6;
    GridView gr_view;
    MeunEntity meunEntity;
    SwipeRefreshLayout id_swipe_ly;
    CommonAdapter<VideoEntity> adapter;
    ImageLoader imageLoader = ImageLoader.getInstance();
    List<VideoEntity> mDatas = new ArrayList<VideoEntity>();
    /**
     * Page number sent with the next request. At 0 the next reply replaces mDatas, and each
     * accepted reply adds one.
     */
    int page_index;
    /** The search text of the last request; load-more asks for the next page of it. */
    String text = "";
    /** Video requests in flight; load-more waits until none is left. */
    int loading;
    /**
     * A broadcast carrying a search text restarts paging at page 0 for that text, so its reply
     * replaces the grid contents.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("text");
            page_index = 0;
            getVideo(text);
        }
    };

    /**
     * Builds the view at once; nothing is requested until initData runs.
     */
    public ProgressPager(Context context, MeunEntity detail, int page_index) {
        this.context = context;
        this.meunEntity = detail;
        this.page_index = page_index;
        rootView = initView();
    }

    public View initView() {


        View view = View.inflate(context, R.layout.progress_pager_detail, null);
        gr_view = view.findViewById(R.id.gr_view);
        id_swipe_ly = view.findViewById(R.id.id_swipe_ly);
        id_swipe_ly.setOnRefreshListener(this);
        id_swipe_ly.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        page_index = 0;

        gr_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Runs when a scroll comes to rest while the last item is visible, and asks for the
                // next page of the same search, unless a request is still in flight.
                if (scrollState == SCROLL_STATE_IDLE && loading == 0 && gr_view.getLastVisiblePosition() == (gr_view.getCount() - 1)) {
                    //加载更多功能的代码
                    getVideo(text);

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        ((MainAc) context).init();

        return view;
    }

    /**
     * Must run after construction, since setAdapter needs the gr_view found in initView. Shows a
     * progress indicator, then requests page 0 with an empty search text.
     */
    public void initData() {
        setAdapter();
        ((MainAc) context).progress("加载中...");
        getVideo("");

        // Each MainAc.action broadcast reaches the receiver above.
        IntentFilter intentFilter = new IntentFilter(MainAc.action);
        context.registerReceiver(broadcastReceiver, intentFilter);
        // The receiver goes with the activity that holds this pager.
        ((MainAc) context).getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            void unregister() {
                context.unregisterReceiver(broadcastReceiver);
            }
        });
    }

    private void setAdapter() {
        if (mDatas != null) {
            adapter = new CommonAdapter<VideoEntity>(context, mDatas, R.layout.item_gv_list) {
                @Override
                public void convert(ViewHolder helper, VideoEntity item, int position) {
                    helper.setText(R.id.tv_name, item.title);
                    ImageView imageView = helper.getView(R.id.im_name);


                    DisplayMetrics dm = new DisplayMetrics();
                    ((MainAc) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Each image gets half the screen width after UITools.dip2px(30) is taken off,
                    // with a height of 70% of that width. Example: with 1080 px and a result of
                    // 90, (1080 - 90) / 2 = 495 wide and (int) (495 * 0.7) = 346 high.
                    int width = (dm.widthPixels - UITools.dip2px(30)) / 2;
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width * 0.7)));
                    imageLoader.displayImage(item.img_url, imageView);
                }
            };

            gr_view.setAdapter(adapter);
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
    }

    private void getVideo(String text) {
        // Stored first so that a later load-more repeats the same search.
        this.text = text;
        ((MainAc) context).hideProgress();
        // Paging stops only when the last reply was short and this is not page 0. A page-0 request
        // is always sent, which is why refresh and a new search still work after the end was
        // reached.
        if (load_size < page_size && page_index > 0) {
            App.toast("没有更多");

        } else {
            APIFactory apiFactory = RetrofitFactory.INSTANCE.getRetrofit().create(APIFactory.class);

            Call<BaseResponseEntity<List<VideoEntity>>> call = apiFactory.getVideo(App.getUserEntity().id, Tools.getUniqueId(context), meunEntity.id, text, page_index, page_size);
            // Counted before enqueue and decremented in both callbacks, so the scroll listener
            // sees 0 only after every request has finished.
            loading++;
            call.enqueue(new Callback<BaseResponseEntity<List<VideoEntity>>>() {
                @Override
                public void onResponse(Call<BaseResponseEntity<List<VideoEntity>>> call, Response<BaseResponseEntity<List<VideoEntity>>> response) {
                    ((MainAc) context).hideProgress();
                    id_swipe_ly.setRefreshing(false);
                    loading--;
                    Log.e("ok", " " + response.body() + "   ");
                    if (response.body() != null) {
                        if (response.isSuccessful() && response.body().isSuccessful()) {
                            // Kept for the end-of-list check in the next call.
                            load_size = response.body().data.size();

                            // A page-0 reply replaces the list, so refresh and a new search do not
                            // append to the old results.
                            if (page_index == 0) {
                                mDatas.clear();
                            }
                            // Advances only on an accepted reply, so after a failed or rejected
                            // reply the same page is asked for again.
                            page_index++;
                            mDatas.addAll(response.body().data);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponseEntity<List<VideoEntity>>> call, Throwable t) {
                    ((MainAc) context).hideProgress();
                    id_swipe_ly.setRefreshing(false);
                    loading--;
                    App.toast("网络连接失败");
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Restarts at page 0 with an empty search text, so the grid returns to the unfiltered
        // menu.
        page_index = 0;
        getVideo("");
    }


}
