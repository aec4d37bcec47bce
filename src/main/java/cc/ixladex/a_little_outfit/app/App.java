/*
 * Application class that sets up shared libraries when the process starts and keeps process-wide
 * copies of server entities. onCreate configures Universal Image Loader and a set of default
 * display options, then OKHttpManager, DownloadManager and the crash handler. Each entity has a
 * static field with a setter that writes both the field and SharedPreferences under a fixed key.
 * Its getter reloads from preferences only while the field is null, so values survive a process
 * restart. The activities read the user id and withdrawable balance through these getters.
 */
package cc.ixladex.a_little_outfit.app;

import android.content.Context;
import android.graphics.Bitmap;

import cc.ixladex.a_little_outfit.Entity.BalanceEntity;
import cc.ixladex.a_little_outfit.Entity.CondeEntity;
import cc.ixladex.a_little_outfit.Entity.GuideEntity;
import cc.ixladex.a_little_outfit.Entity.MeInfoEntity;
import cc.ixladex.a_little_outfit.Entity.MeumListEntity;
import cc.ixladex.a_little_outfit.Entity.UserEntity;
import cc.ixladex.a_little_outfit.R;
import cc.ixladex.a_little_outfit.util.CrashHandler;
import cc.ixladex.commonlib.application.BaseApplication;
import cc.ixladex.commonlib.http.OKHttpConfig;
import cc.ixladex.commonlib.http.OKHttpManager;
import cc.ixladex.commonlib.http.download.DownloadManager;
import cc.ixladex.commonlib.http.model.BaseResponse;
import cc.ixladex.commonlib.util.SharedPreferencesHelper;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import okhttp3.logging.HttpLoggingInterceptor;

public class App extends BaseApplication {

  private static final String TAG = App.class.getSimpleName();
  /**
   * Static caches shared by every screen in the process. Each is null until its setter runs or its
   * getter loads it from preferences.
   */
  private static GuideEntity guideEntity;
  private static BalanceEntity balanceEntity;
  private static MeInfoEntity meInfoEntity;
  private static CondeEntity condeEntity;
  private static UserEntity userEntity;
  private static MeumListEntity meumListEntity;
  /**
   * Default image display options, built once in onCreate and held per application instance.
   */
  private DisplayImageOptions imageoptioin;

  @Override
  public void onCreate() {
    super.onCreate();
    // ImageLoader is configured before anything can request an image.
    initImageLoader(App.this);
    imageoptioin = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.ic_launcher) //设置图片在下载期间显示的图片
        .showImageForEmptyUri(R.mipmap.ic_launcher)//设置图片Uri为空或是错误的时候显示的图片

        .showImageOnFail(R.mipmap.ic_launcher) //设置图片加载/解码过程中错误时候显示的图片
        .cacheInMemory(true)//设置下载的图片是否缓存在内存中
        .cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
        .considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565) //设置图片的解码类型

        .displayer(new FadeInBitmapDisplayer(400))//FadeInBitmapDisplayer(400)为设置渐入的时间
        .build();

    // The timeout and cache values are passed through unchanged, and OKHttpConfig decides their
    // units.
    OKHttpConfig okHttpConfig = new OKHttpConfig.Builder()
        .setBaseResponseClass(BaseResponse.class)
        .setLogLevel(HttpLoggingInterceptor.Level.BODY)
        .setConnectTimeout(10)
        .setReadTimeout(10)
        .setWriteTimeout(10)
        .setCacheTime(1000)
        .build();
    /**初始化网络配置**/
    OKHttpManager.init(App.this, okHttpConfig);
    DownloadManager.init(this);
    // initData runs last, so the crash handler is installed after the network and download setup.
    initData();
  }

  private void initData() {
    /**初始化异常崩溃**/
    CrashHandler.getInstance().init(App.this);
  }

  /**
   * The cast works because this class is the application registered with BaseApplication.
   */
  public static App getInstance() {
    return (App) BaseApplication.getInstance();
  }

  /**
   * The thread priority works out to NORM_PRIORITY - 2 = 3. Decoded images are capped at 480x800
   * in memory, and the disk cache holds 50*1024*1024 = 52,428,800 bytes. LIFO order loads the most
   * recently requested image first, and WeakMemoryCache lets the garbage collector reclaim cached
   * bitmaps.
   */
  public static void initImageLoader(Context context) {
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .memoryCacheExtraOptions(480, 800) // default = device screen dimensions
        .diskCacheSize(50 * 1024 * 1024) // 50 Mb
        .tasksProcessingOrder(QueueProcessingType.LIFO)
        .memoryCache(new WeakMemoryCache())
        .writeDebugLogs()
        .build();
    // Initialize ImageLoader with configuration.
    ImageLoader.getInstance().init(config);
  }

  /**
   * 保存登录用户信息
   */
  public static void setUser(UserEntity userEntity) {
    // Memory and preferences are updated together, so getUserEntity returns the same user after a
    // restart.
    App.userEntity = userEntity;
    // The key "userEntity" must match the one read in getUserEntity.
    SharedPreferencesHelper.saveJSON("userEntity", userEntity);
  }

  /**
   * 获得登录用户信息
   */
  public static UserEntity getUserEntity() {
    // Preferences are read only while the field is null. If getJSON also gives null, the next call
    // tries preferences again.
    if (userEntity == null) {
      userEntity = SharedPreferencesHelper.getJSON("userEntity", UserEntity.class);
    }
    return userEntity;
  }

  /**
   * Uses the same write-through pattern with key "meumListEntity". Each entity uses its own key,
   * so their entries do not overwrite one another.
   */
  public static void setmeumListEntity(MeumListEntity meumListEntity) {
    App.meumListEntity = meumListEntity;
    SharedPreferencesHelper.saveJSON("meumListEntity", meumListEntity);
  }

  public static MeumListEntity getMeumListEntity() {
    if (meumListEntity == null) {
      meumListEntity = SharedPreferencesHelper.getJSON("meumListEntity", MeumListEntity.class);
    }
    return meumListEntity;
  }

  /**
   * Write-through under key "condeEntity", paired with getCondeEntity.
   */
  public static void setCondeEntity(CondeEntity condeEntity) {
    App.condeEntity = condeEntity;
    SharedPreferencesHelper.saveJSON("condeEntity", condeEntity);
  }

  public static CondeEntity getCondeEntity() {
    if (condeEntity == null) {
      condeEntity = SharedPreferencesHelper.getJSON("condeEntity", CondeEntity.class);
    }
    return condeEntity;
  }

  /**
   * Write-through under key "meInfoEntity", paired with getMeInfoEntity.
   */
  public static void setMeInfoEntity(MeInfoEntity meInfoEntity) {
    App.meInfoEntity = meInfoEntity;
    SharedPreferencesHelper.saveJSON("meInfoEntity", meInfoEntity);
  }

  public static MeInfoEntity getMeInfoEntity() {
    if (meInfoEntity == null) {
      meInfoEntity = SharedPreferencesHelper.getJSON("meInfoEntity", MeInfoEntity.class);
    }
    return meInfoEntity;
  }

  /**
   * The withdrawal screens read withdrawals_balance from this entity for their amount hint.
   */
  public static void setBalanceEntity(BalanceEntity balanceEntity) {
    App.balanceEntity = balanceEntity;
    SharedPreferencesHelper.saveJSON("balanceEntity", balanceEntity);
  }

  public static BalanceEntity getBalanceEntity() {
    // Lazy reload as with the user. A balance saved earlier is shown until a newer one is set.
    if (balanceEntity == null) {
      balanceEntity = SharedPreferencesHelper.getJSON("balanceEntity", BalanceEntity.class);
    }
    return balanceEntity;
  }

  /**
   * Write-through under key "guideEntity", paired with getGuideEntity.
   */
  public static void setGuideEntity(GuideEntity guideEntity) {
    App.guideEntity = guideEntity;
    SharedPreferencesHelper.saveJSON("guideEntity", guideEntity);
  }

  public static GuideEntity getGuideEntity() {
    if (guideEntity == null) {
      guideEntity = SharedPreferencesHelper.getJSON("guideEntity", GuideEntity.class);
    }
    return guideEntity;
  }
}
