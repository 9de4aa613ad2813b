/*
 * Loads images from a network path, an app resource or a disk file into a View through one shared
 * loader object built when the class is initialized. Each static load call wraps the view and
 * source in a request task, sets the source as the task's mark and passes it to startLoad, which
 * may post a placeholder and then starts an async load on the LoaderClient. The callback wrapper
 * posts its result to a shared Handler and changes the view only if the view's tag still equals
 * the task's mark. The placeholder and failure resource ids live on that single object, so setting
 * them through failResId or preResId applies to every later load.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.impl.cluster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.org.besth.kukithirdlibs.netcenter.netloader.LoaderClient;
import com.org.besth.kukithirdlibs.netcenter.netloader.callback.LoaderCallback;
import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.FileRequest;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.NetworkReqeust;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.ResourceRequest;

/**
 * KukiImgLoader
 */
public class KukiImgLoader {

    /**
     * Built once by the private constructor; all loads and cache clearing go through this one
     * client.
     */
    private LoaderClient mClient;
    private static LoaderProxy instance;

    static {
        // An inner class needs an outer instance, so a single KukiImgLoader is made here and only
        // ever reached through this proxy.
        instance = new KukiImgLoader().new LoaderProxy();
    }

    private KukiImgLoader() {
        mClient = LoaderClient.createDefault();
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        LoaderClient.init(context);
    }

    /**
     * 通过网络路径加载图片
     */
    public static void loadFromNet(View view, String netPath) {
        // The mark is compared with view.getTag() when the result arrives, so the caller must tag
        // the view with this same path or the image is never shown.
        NetworkReqeust task = new NetworkReqeust(view);
        task.setResourceMark(netPath);
        instance.startLoad(task);
    }

    /**
     * 通过resId加载图片
     */
    public static void loadFromRes(View view, int resId) {
        // The id is boxed to an Integer as the mark; ResourceParser casts it back, and the view's
        // tag must be an equal Integer for the image to be applied.
        ResourceRequest task = new ResourceRequest(view);
        task.setResourceMark(resId);
        instance.startLoad(task);
    }

    /**
     * 从本地文件加载图片
     */
    public static void loadFromDisk(View view, String filePath) {
        FileRequest task = new FileRequest(view);
        task.setResourceMark(filePath);
        instance.startLoad(task);
    }

    /**
     * 通过tag值清空缓存
     */
    public static void clearCacheByTag(Object tag) {
        instance.clearCacheByTag(tag);
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        instance.clearCache();
    }

    /**
     * 使用LoaderProxy对象进行流式调用
     */
    public static LoaderProxy failResId(int resId) {
        // Returns the shared proxy so calls chain, e.g. failResId(a).preResId(b).loadFromNet(view,
        // url).
        instance.failResId(resId);
        return instance;
    }

    public static LoaderProxy preResId(int resId) {
        instance.preResId(resId);
        return instance;
    }

    public class LoaderProxy {

        private LoaderProxy() {

        }

        /**
         * Called by the outer static load methods and forwards to the enclosing loader's private
         * startLoad.
         */
        protected void startLoad(AbstractTask<BitmapDrawable> task) {
            KukiImgLoader.this.startLoad(task);
        }

        /**
         * 链式调用,加载失败时显示的图片
         */
        public LoaderProxy failResId(int resId) {
            // Writes the shared field, so the value holds for every following load until it is set
            // again.
            KukiImgLoader.this.mFailResourceId = resId;
            return this;
        }

        /**
         * 链式调用,加载前显示的图片
         */
        public LoaderProxy preResId(int resId) {
            KukiImgLoader.this.mPreResourceId = resId;
            return this;
        }

        /**
         * Goes back through the static method, which uses the static instance, i.e. this same
         * proxy.
         */
        public void loadFromNet(View view, String netPath) {
            KukiImgLoader.loadFromNet(view, netPath);
        }

        public void loadFromRes(View view, int resId) {
            KukiImgLoader.loadFromRes(view, resId);
        }

        public void loadFromDisk(View view, String filePath) {
            KukiImgLoader.loadFromDisk(view, filePath);
        }

        public void clearCacheByTag(Object tag) {
            mClient.clearCacheByTag(tag);
        }

        public void clearCache() {
            mClient.clearCache();
        }
    }

    /**
     * -1 means no image; startLoad and onFail check for it before using the id.
     */
    private int mFailResourceId = -1;
    private int mPreResourceId = -1;

    /**
     * new Handler() binds to the looper of the thread that initializes this class; every view
     * update here runs on that thread.
     */
    private static Handler handler = new Handler();

    private void startLoad(final AbstractTask<BitmapDrawable> task) {
        // The placeholder is posted before loadAsync starts, so on this handler's queue it comes
        // ahead of any result the callback posts later and cannot overwrite a loaded image; it is
        // shown without the tag check.
        if (mPreResourceId != -1) {
            //若有占位图,显示
            handler.post(new Runnable() {
                @Override
                public void run() {
                    View view = task.getTargetView();
                    // ImageViews get the image as their content, any other View gets it as its
                    // background.
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(mPreResourceId);
                    } else {
                        view.setBackgroundResource(mPreResourceId);
                    }
                }
            });
        }
        mClient.loadAsync(task, new LoaderCallbackWrapper());
    }

    protected class LoaderCallbackWrapper implements LoaderCallback<BitmapDrawable> {
        @Override
        public void onSuccess(final AbstractTask<BitmapDrawable> task) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("Loader", "LoadSuccess URL " + task.getResourceMark());
                        Object mark = task.getResourceMark();
                        View view = task.getTargetView();
                        BitmapDrawable bd = task.getDataParser().getData();
                        // A view whose tag now marks another source, or has no tag, fails equals,
                        // so the result is dropped rather than drawn into the wrong view.
                        if (mark.equals(view.getTag())) {
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageDrawable(bd);
                            } else {
                                view.setBackgroundDrawable(bd);
                            }
                        }
                    } catch (LoaderException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @Override
        public void onFail(final AbstractTask<BitmapDrawable> task) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i("Loader", "LoadFail URL " + task.getResourceMark());
                        Object mark = task.getResourceMark();
                        View view = task.getTargetView();
                        if (mark.equals(view.getTag())) {
                            if (mFailResourceId != -1) {
                                //若有加载失败时显示的图片
                                if (view instanceof ImageView) {
                                    ((ImageView) view).setImageResource(mFailResourceId);
                                } else {
                                    view.setBackgroundResource(mFailResourceId);
                                }
                            } else {
                                // With no failure image set, a matching view gets a black
                                // background instead.
                                view.setBackgroundColor(Color.BLACK);
                            }
                        }
                    } catch (LoaderException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
