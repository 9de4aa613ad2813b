/*
 * Runs asynchronous loads of an AbstractTask and reports the result through a LoaderCallback, with
 * loadAsync choosing one of three paths. A task with a cache hit is read from CacheCenter, and a
 * File or Resource task is read from disk, both on one shared single-thread executor. Any other
 * task goes to the SmartExecutor, where the cache is checked once more before the subclass's
 * tryToConnectNetwork runs. After each successful load the callback gets onSuccess and the task is
 * passed to cacheData, while a LoaderException becomes onFail.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader;

import android.content.Context;
import android.util.Log;

import com.org.besth.kukithirdlibs.netcenter.netloader.cache.CacheCenter;
import com.org.besth.kukithirdlibs.netcenter.netloader.callback.LoaderCallback;
import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.executor.SmartExecutor;
import com.org.besth.kukithirdlibs.netcenter.netloader.impl.url.URLConnectionLoader;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.ResourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 *      LoaderClient.init( context ) ;
 *      LoaderClient client = LoaderClient.createDefault() ;
 *      client.loadAsync( task, callback ) ;
 *
 *      Cached and disk resources are loaded on a single local thread,
 *      network resources on the network executor.
 */
public abstract class LoaderClient {

    protected SmartExecutor mNetExecutor ;
    protected CacheCenter mCache ;
    protected ExecutorService mLocalExecutor ;

    /**
     * Static, so a size set by createWithCoreSize is used by every client constructed afterwards,
     * including those from createDefault.
     */
    private static int coreSize = 3 ;


    protected LoaderClient()
    {
        // Each client gets its own network pool sized from coreSize at construction time, plus its
        // own single local thread.
        mNetExecutor = SmartExecutor.createWithCoreSize( coreSize ) ;
        mLocalExecutor = Executors.newSingleThreadExecutor() ;

        mCache = CacheCenter.createInstance() ;
    }

    public static void init( Context appContext )
    {
        CacheCenter.init( appContext ) ;
    }

    public static LoaderClient createDefault()
    {
        // now it's default implements of URLConnection
        return new URLConnectionLoader();
    }

    public static LoaderClient createWithCoreSize( int size )
    {
        // Changes the shared coreSize before building the client, so the new size also applies to
        // later clients.
        coreSize = size ;

        return createDefault() ;
    }


    /**
     * Returns once the work is queued. Cache and disk callbacks run on the local executor's
     * thread, and network callbacks run where mNetExecutor runs the runnable. Only LoaderException
     * becomes onFail; any other exception thrown while loading ends the runnable without a
     * callback.
     */
    public < T > void loadAsync( final AbstractTask< T > task ,
                                 final LoaderCallback< T > callback )
    {
        // This cache check runs on the caller's thread, and a hit skips the resource type
        // entirely.
        if( isCacheHit( task ) )
        {
            // cached data is read on the local executor
            mLocalExecutor.execute( new Runnable(){
                @Override
                public void run() {

                    // Records the failure so finally can choose between onFail and onSuccess,
                    // giving one callback after a normal end or a LoaderException.
                    LoaderException loaderE = null ;
                    try{
                        tryToLoadCache( task );
                    } catch (LoaderException e) {
                        loaderE = e ;
                        Log.w( "LoaderClient", " LoaderException " + e.getMessage() );
                    }
                    finally {
                        if( loaderE != null )
                            callback.onFail( task );
                        else
                        {
                            callback.onSuccess( task );
                            // cacheData runs after onSuccess, so the callback sees the task before
                            // it is passed to the cache.
                            mCache.cacheData( task );
                        }
                    }
                }
            });
        }
        else{
            ResourceType resourceType = task.getResType() ;
            // File and Resource tasks are local sources. They share the single local thread and
            // are loaded one at a time in submission order.
            if( resourceType == ResourceType.File || resourceType == ResourceType.Resource )
            {
                mLocalExecutor.execute( new Runnable() {

                    @Override
                    public void run() {

                        LoaderException loaderE = null ;
                        try{
                            tryToLoadDiskResouce( task );
                        } catch (LoaderException e) {
                            loaderE = e ;
                            Log.w( "LoaderClient" , " LoaderException " + e.getMessage() );
                        }
                        finally {
                            if( loaderE != null )
                                callback.onFail( task );
                            else{
                                callback.onSuccess( task );
                                mCache.cacheData( task );
                            }
                        }
                    }
                });
            }
            else
            {
                Log.i( "LoaderClient" , "ResourceType Network" );
                // the cache is checked again when the runnable executes
                LoaderRunnable< T > runnable = new LoaderRunnable<T>( task ){

                    @Override
                    public void run() {

                        LoaderException loaderE = null ;
                        try{
                            // Rechecking here catches a cache entry stored by another load while
                            // this runnable waited to run.
                            if( isCacheHit( task ))
                            {
                                // if the cache hit ,no need to load from the network
                                tryToLoadCache( task );
                                // The return still runs the finally block, so a cache read here
                                // also calls onSuccess and cacheData.
                                return ;
                            }

                            tryToConnectNetwork(task ) ;
                        } catch (LoaderException e) {
                            loaderE = e ;
                            Log.w( "LoaderClient" , " LoaderException " + e.getMessage() );
                        }
                        finally {

                            if( loaderE != null )
                                callback.onFail( task ) ;
                            else{
                                callback.onSuccess( task );
                                mCache.cacheData( task );
                            }
                        }
                    }

                };

                // Submitted as a LoaderRunnable, so its equals compares it with other
                // LoaderRunnables by task.
                mNetExecutor.execute(runnable) ;
            }
        }
    }


    /**
     * Loads the task's data from the network; implemented by subclasses.
     * @param task
     */
    public abstract < T > void tryToConnectNetwork(AbstractTask< T > task) throws LoaderException;


    /**
     * @param task
     * @param <T>
     * @return true means there is a cache for the task
     */
    public < T > boolean isCacheHit( AbstractTask< T > task )
    {
        return mCache.isCacheHit( task ) ;
    }


    /**
     * The cache's LoaderException passes on unchanged.
     */
    public < T > void tryToLoadCache( AbstractTask< T > task )
            throws LoaderException
    {
        mCache.tryToReadCache( task );
    }



    public void clearCacheByTag( Object marker  )
    {
        // The marker is passed to the cache as given.
        mCache.clearCacheByTag( marker );
    }

    public void clearCache(  )
    {
        mCache.clearCache();
    }




    /**
     *  - WARNING -
     *  this method is a block operation if you read all the file at once
     *
     * @param task
     * @param <T>
     * @throws LoaderException
     */
    public < T > void tryToLoadDiskResouce( final AbstractTask< T > task )
            throws LoaderException
    {

        try {

            ResourceType resourceType = task.getResType() ;
            switch ( resourceType )
            {
                case File :
                    // For File tasks the resource mark is cast to a String path; a mark of another
                    // type throws ClassCastException, which is not a LoaderException.
                    String filePath = ( String )task.getResourceMark() ;
                    if( filePath == null )
                        throw new LoaderException( "tryToLoadDiskResouce File Path Null" ) ;

                    File file = new File( filePath ) ;
                    FileInputStream fis = new FileInputStream( file ) ;
                    // The opened stream goes to the task's parser, which reads the data on the
                    // current thread.
                    task.getDataParser().readDataFromStream( fis ) ;
                    break ;
                case Resource :
                    // Resource tasks pass a null stream, so their parser cannot read from the
                    // stream argument. Control then falls into the empty default.
                    task.getDataParser().readDataFromStream( null ) ;
                default :
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable path becomes a LoaderException, which loadAsync turns into
            // onFail.
            throw new LoaderException("tryToLoadDiskResouce FileNotFoundException");
        }
    }


    /**
     * Inner, non-static runnable that carries its task and holds a reference to the enclosing
     * LoaderClient.
     */
    abstract class LoaderRunnable< T > implements Runnable
    {
        @Override
        public boolean equals(Object o) {
            // Two runnables are equal when their tasks are equal by the task's own equals.
            LoaderRunnable< T > target = ( LoaderRunnable< T > )o ;
            return target.mTask.equals( mTask );
        }

        protected AbstractTask< T > mTask ;
        public LoaderRunnable( AbstractTask< T > task )
        {
            mTask = task ;
        }
    }
}
