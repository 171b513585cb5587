/*
 * Reads the device's images and then its videos from MediaStore, each sorted newest-modified
 * first. It groups them by folder name into a flat list for MediaListAdapter, with a type 0 header
 * item before each folder's type 1 items. The LinkedHashMap keeps folders in first-seen order, so
 * image folders come first, and within a folder all images precede all videos. The queries run
 * synchronously when the view is created.
 */
package com.appyet.fragment;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.list.MediaListAdapter;
import app.util.ErrorLogger;

/**
 * The device's images and videos from MediaStore, a header row per folder.
 */
public class MediaFragment extends Fragment {
    public MediaListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_list_below_bars, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        Map<String, List<MediaStoreItem>> folders = new LinkedHashMap<>();
        for (Uri uri : new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI }) {
            // The cursor is read by position, so indexes 0 to 4 below must match this column
            // order.
            String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME };
            // The cursor is closed after each query. A null cursor yields no rows, and a failure
            // is logged and skips the rest of that URI while keeping rows already read.
            try (Cursor cursor = appContext.getContentResolver().query(uri, columns, null, null,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    MediaStoreItem item = new MediaStoreItem();
                    item.type = 1;
                    item.path = cursor.getString(1);
                    item.title = cursor.getString(2);
                    // DATE_MODIFIED is in seconds and Date wants milliseconds, so 1,700,000,000
                    // becomes 1,700,000,000,000.
                    item.date = new Date(cursor.getLong(3) * 1000);
                    item.thumbnailUri = ContentUris.withAppendedId(uri, cursor.getLong(0)).toString();
                    // A null folder name is a valid LinkedHashMap key, so such items get a header
                    // with a null title.
                    String folder = cursor.getString(4);
                    if (!folders.containsKey(folder)) {
                        folders.put(folder, new ArrayList<MediaStoreItem>());
                    }
                    folders.get(folder).add(item);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
        List<MediaStoreItem> items = new ArrayList<>();
        for (Map.Entry<String, List<MediaStoreItem>> folder : folders.entrySet()) {
            MediaStoreItem header = new MediaStoreItem();
            header.type = 0;
            header.title = folder.getKey();
            items.add(header);
            items.addAll(folder.getValue());
        }
        adapter = new MediaListAdapter(appContext, items, R.layout.media_file_item);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
}
