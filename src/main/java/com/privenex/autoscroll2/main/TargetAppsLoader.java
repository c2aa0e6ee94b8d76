package com.privenex.autoscroll2.main;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.privenex.autoscroll2.App;
import com.privenex.autoscroll2.AppController;
import com.privenex.autoscroll2.db.TargetAppDB;
import com.privenex.autoscroll2.db.TargetAppEntity;
import com.privenex.autoscroll2.model.TargetAppEntry;
import com.privenex.autoscroll2.server.ServerManager;
import com.privenex.taflib.helpers.PackageHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the target-app list for the UI as two groups, each sorted by app label. As a side effect
 * it deletes database rows for packages that are no longer installed.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {
    private static final String TAG = "TargetAppsLoader";

    Context mContext;
    AppController mAppController;

    private List<TargetAppEntry> mEntries;

    /**
     * The label is looked up on every comparison, so a sort of n apps does on the order of n log n
     * label lookups.
     */
    private static final Comparator<TargetAppEntity> ALPHA_COMPARATOR = new Comparator<TargetAppEntity>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(TargetAppEntity object1, TargetAppEntity object2) {
            String label1 = PackageHelper.getAppLabel(App.getContext()
                    , object1.getPackage());
            String label2 = PackageHelper.getAppLabel(App.getContext()
                    , object2.getPackage());

            return sCollator.compare(label1, label2);
        }
    };


    public TargetAppsLoader(Context context) {
        super(context);


        mContext = context.getApplicationContext();
    }

    /**
     * Called on a worker thread to perform the actual load and to return
     * the result of the load operation.
     * Entries of packages that are no longer installed are deleted.
     */
    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<TargetAppEntity> targetAppsEntities = null;
        List<TargetAppEntity> systemAppsEntities = null;

        // The pair of lists depends on activation. It is enabled then disabled when not activated,
        // and excluded then included when activated. The first list always comes first in the
        // report.
        if (!ServerManager.isActivated()) {
            targetAppsEntities = TargetAppDB.getEnabledApps();
            systemAppsEntities = TargetAppDB.getDisabledApps();
        } else {
            targetAppsEntities = TargetAppDB.getExcludedApps();
            systemAppsEntities = TargetAppDB.getIncludedApps();
        }

        List<TargetAppEntry> targetAppsReport  = new ArrayList<>();


        // Sorting happens before filtering, so the report keeps alphabetical order within each
        // group.
        Collections.sort(targetAppsEntities, ALPHA_COMPARATOR);
        Collections.sort(systemAppsEntities, ALPHA_COMPARATOR);


        // active apps
        for (TargetAppEntity app : targetAppsEntities) {
            // Deletion runs on the loader's worker thread, so the database is changed while the
            // list is being built.
            if( !PackageHelper.isPackageInstalled(mContext, app.getPackage())) {
                TargetAppDB.delete(app);
            }
            else {
                targetAppsReport.add(new TargetAppEntry(mContext, app));
            }
        }

        // disabled apps
        for (TargetAppEntity app : systemAppsEntities) {
            if( !PackageHelper.isPackageInstalled(mContext, app.getPackage())) {
                TargetAppDB.delete(app);
            }
            else {
                targetAppsReport.add(new TargetAppEntry(mContext, app));
            }
        }

        return targetAppsReport ;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(List<TargetAppEntry> data) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (data != null) {
                releaseResources(data);
                return;
            }
        }
        // The last result is cached so onStartLoading can deliver it again without reloading.
        List<TargetAppEntry> oldEntries = mEntries;
        mEntries = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with
        // 'oldEntries' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldEntries != null && oldEntries != data) {
            releaseResources(oldEntries);
        }
    }


    /**
     * Starts an asynchronous load of the target apps list. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     *
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached result is shown immediately. A new load runs only when content changed or
        // nothing is cached yet.
        if (mEntries != null) {
            deliverResult(mEntries);
        }

        if (takeContentChanged() || mEntries == null) {
            forceLoad();
        }
    }

    /**
     * Must be called from the UI thread
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<TargetAppEntry> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        releaseResources(data);
    }


    @Override
    public void forceLoad(){
        super.forceLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();


        // At this point we can release the resources associated with 'apps'
        // if needed.
        if (mEntries != null) {
            releaseResources(mEntries);
            // Clearing the cache makes the next start run a fresh load.
            mEntries = null;
        }

    }

    private void releaseResources(List<TargetAppEntry> data){}
}
