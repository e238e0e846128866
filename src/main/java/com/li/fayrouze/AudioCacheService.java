/*
 * A service, both started and bound, that owns the in-memory audio cache map and forwards the
 * CacheBackend calls to it. It drives three worker services by intent: FileDownloader fetches
 * files, and AudioCacheLoader and AudioCacheSaver persist the map to a named file. Their results
 * come back as broadcasts to the three receivers registered in onCreate, which update the map and
 * the loading and saving fields, then re-announce the events under AudioCache actions. Switching
 * files through requestLoad first saves the current file and defers the new load through
 * pendingFile until that save ends. onDestroy unregisters the receivers, saves the loaded file and
 * drops the map.
 */
package com.li.fayrouze;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBackend {
    
    private final Handler handler = new Handler();
    
    /**
     * Name of the file whose contents are in cache. It stays empty until a load succeeds and is
     * what requestLoad compares against.
     */
    String loadedFile = "";
    /**
     * A file waiting to be loaded once the current save ends; empty means none is waiting.
     */
    String pendingFile = "";
    /**
     * Name of the file being loaded. The loader receiver handles only results with this name, and
     * onCreate resets it to empty.
     */
    String loadingFile;
    boolean loading;
    /**
     * Name of the file being saved. The saver receiver matches on it, and saveCache refuses to
     * start a second save of the same name.
     */
    String savingFile;
    boolean saving;
    /**
     * The loader receiver replaces this map, and onDestroy sets it to null. That is why every
     * delegating method checks it for null.
     */
    CacheBackend cache = new AudioCacheMap();
    
    CacheListener listener;

    /**
     * The application context, for NetworkChecker and AudioCacheMap, whose callers pass none.
     */
    static Context appContext;
    
    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers
     * only those that are null, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * This and the following CacheBackend methods forward to cache. When it is null they do
     * nothing or return an empty default: false, CacheItem.empty(), CacheState.NONE or "".
     */
    @Override
    public final void setItemSize(String fromUri, int itemSize) {
        if (cache != null) {
            cache.setItemSize(fromUri, itemSize);
        }
    }

    @Override
    public final void setItemState(String fromUri, int itemSize, CacheState state) {
        if (cache != null) {
            cache.setItemState(fromUri, itemSize, state);
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            return CacheState.NONE;
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getTitle(String fromUri) {
        if (cache != null) {
            return cache.getTitle(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) {
            return cache.getCacheDirPath();
        } else {
            return "";
        }
    }

    @Override
    public final String createFilePath(String fromUri) {
        if (cache != null) {
            return cache.createFilePath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setCompleted(String fromUri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fromUri, completed);
        }
    }

    /**
     * Returns true if a valid cached file was announced or a download was requested. Returns false
     * for an empty URI, a null cache or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        
        // Passing overwrite skips this shortcut. A cached entry whose file no longer exists falls
        // through to a fresh download.
        if (!overwrite && cache.isCached(fromUri)) { //if already cached
            String toPath = cache.getFilePath(fromUri);
            File f = new File(toPath);
            if (f.exists()) { //found a valid file in cache
                cache.setStatus(fromUri, CacheState.READY);
                Intent in = new Intent();
                in.setAction("com.li.fayrouze.AudioCache.broadcast.ALREADY_IN_CACHE");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
                in.putExtra("com.li.fayrouze.extra.TO_PATH", toPath);
                in.putExtra("com.li.fayrouze.extra.AUTOPLAY", autoplay);
                sendBroadcast(in);
                return true;
            }
        }
        
        if (NetworkChecker.isNetworkAvailable()) {
            cache.setStatus(fromUri, CacheState.QUEUED);

            // The cache directory is created before the target path is made, so the downloader has
            // somewhere to write.
            File dir = new File(cache.getCacheDirPath());
            dir.mkdirs();
            String toPath = cache.createFilePath(fromUri);
            // The path is stored first because the intent reads TO_PATH back from the cache.
            cache.setPath(fromUri, toPath); //updates cache
            
            Intent in = new Intent(this, FileDownloader.class);
            in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
            in.putExtra("com.li.fayrouze.extra.TO_PATH", cache.getFilePath(fromUri));
            in.putExtra("com.li.fayrouze.extra.ACCEPT_HEADER", "audio/*");
            in.putExtra("com.li.fayrouze.extra.AUTOPLAY", autoplay);
            // The caller's overwrite flag only decides whether the cache shortcut above is
            // skipped; the downloader is always sent false.
            in.putExtra("com.li.fayrouze.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            in.putStringArrayListExtra("com.li.fayrouze.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(in);
            return true;
        }
        return false;
    }
    
    /**
     * Only a DOWNLOADING item gets a cancel request; QUEUED and every other status are left alone.
     * The CANCELLED status is set later, when the downloader's broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        
        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED) {
            return; //cannot cancel, not started yet
        } else if (status == CacheState.DOWNLOADING) { //hasn't finished yet
            Intent in = new Intent("com.li.fayrouze.FileDownloader.action.CANCEL", 
                    null, getApplicationContext(), FileDownloader.class);
            in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
            startService(in);
        }
    }
    
    /**
     * Returns false only for an empty URI, a null cache or an item that is not cached; otherwise
     * it returns true. An existing file is deleted asynchronously by FileDeleteTask, with
     * DeleteCallback invoked for this URI and path.
     */
    public final boolean deleteItem(String fromUri) { 
        
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !cache.isCached(fromUri)) {
            return false;
        }
        
        String toPath = cache.getFilePath(fromUri);
        // An entry with no path is reported as deleted and left unchanged.
        if (toPath == null || toPath.length() <= 0 ) {
           return true;
        } else {
            File f = new File(toPath);
            if (f.exists()) {
                new FileDeleteTask(new DeleteCallback(this, fromUri, toPath)).execute(new String[]{toPath});
                return true;
            } else {
                // When the file is already gone, the entry is reset at once to not completed and
                // READY.
                cache.setCompleted(fromUri, false);
                cache.setStatus(fromUri, CacheState.READY);
                return true; //file already gone
            }

        }
    }
    
    /**
     * A request for the file already loading is ignored. The loading fields are set before the
     * service starts so the LOADED result will match loadingFile.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
            Intent in = new Intent(this, AudioCacheLoader.class);
            in.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            startService(in);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
   
    /**
     * The whole map is parcelled into the intent, so cache must be an AudioCacheMap. A save of the
     * name already in savingFile is not started again.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent in = new Intent(this, AudioCacheSaver.class);
            in.putExtra("com.li.fayrouze.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            in.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
            saving = true;
            savingFile = fileName;
            startService(in);
        }
    }
   
    /**
     * Switches the cache to fileName. For example, with "a" loaded, requestLoad("b") sets
     * pendingFile to "b" and saves "a"; the saver receiver then loads "b". requestLoad("a") only
     * clears pendingFile.
     */
    public final void requestLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        
        // Nothing is loaded yet, so there is nothing to save first.
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(fileName);
        } else if (!fileName.equals(loadedFile)) {
            pendingFile = fileName;
            // If a save of loadedFile is already running, saveCache skips this call, and that
            // running save's result still starts the pending load.
            saveCache(loadedFile);	
        } else {
            pendingFile = "";
        }
    }
    
    /**
     * Each broadcast helper sends an implicit broadcast with the DEFAULT category under an
     * AudioCache action, carrying the URI, path or file name as extras.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.DOWNLOADING");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
        in.putExtra("com.li.fayrouze.extra.TO_PATH", toPath);
        sendBroadcast(in);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
              
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
        in.putExtra("com.li.fayrouze.extra.TO_PATH", toPath);
        in.putExtra("com.li.fayrouze.extra.AUTOPLAY", autoplay);
        sendBroadcast(in);
    }
    
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
        in.putExtra("com.li.fayrouze.extra.TO_PATH", toPath);
        sendBroadcast(in);
    }
   
    /**
     * All error broadcasts share one action. This one alone adds ERROR_MESSAGE, and FILE holds a
     * URI, a file name or "".
     */
    final void broadcastErrorMessage(String fromUri, String errorMsg) {       
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.ERROR_MESSAGE", errorMsg);
        in.putExtra("com.li.fayrouze.extra.FILE", fromUri);
        sendBroadcast(in);
    }
    
    final void broadcastFileError(String fileName) {
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FILE", fileName);
        sendBroadcast(in);
    }
    
    final void broadcastSaved(String fileName) {       
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.SAVED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
        sendBroadcast(in);
    }
    
    final void broadcastLoaded(String fileName) {        
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
        sendBroadcast(in);
    }
    
    final void broadcastCancelled(String fileName) {       
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
        sendBroadcast(in);
    }
    
    final void broadcastError() {       
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.FILE", "");
        sendBroadcast(in);
    }
    
    /**
     * The status is sent as the enum constant's name string rather than the enum itself.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        
        Intent in = new Intent();
        in.setAction("com.li.fayrouze.AudioCache.broadcast.STATUS_CHANGE");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.li.fayrouze.extra.STATUS", status.name());
        in.putExtra("com.li.fayrouze.extra.FILE", fromUri);
        sendBroadcast(in);      
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // appContext is set before any AudioCacheMap is built below.
        appContext = getApplicationContext();
        // A map that is missing, or is the shared EMPTY instance, is replaced with a fresh one
        // before a listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceCacheListener(this));
        // The null checks keep a receiver from being registered twice.
        if (downloaderReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.li.fayrouze.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.li.fayrouze.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        } 
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.li.fayrouze.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.li.fayrouze.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.li.fayrouze.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.li.fayrouze.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }   
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it
     * receives only broadcasts from this app. Older versions use the call without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Order matters here. savingFile is cleared before saveCache so its same-name check cannot
     * skip the final save. The save needs cache, so cache is set to null only after it. The
     * receivers are already gone, so this save's result is not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // An empty loadedFile means nothing was loaded, and saveCache then does nothing.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * START_NOT_STICKY means the system does not restart the service after killing it. START and
     * SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
        if (action.equals("com.li.fayrouze.AudioCache.action.START")) {
            //do nothing
        } else if (action.equals("com.li.fayrouze.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when none is
                // given.
                fileName = "com.li.fayrouze_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.li.fayrouze.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.li.fayrouze_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.li.fayrouze.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.li.fayrouze.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.li.fayrouze.extra.OVERWRITE", false); 
            boolean autoplay = intent.getBooleanExtra("com.li.fayrouze.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.li.fayrouze.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            deleteItem(fromUri);
        }
        
        return START_NOT_STICKY;
    }

}
