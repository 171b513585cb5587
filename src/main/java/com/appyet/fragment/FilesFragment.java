/*
 * Lists the plain files found directly in the app's private files directory in a vertical
 * RecyclerView. Tapping a row opens a dialog whose single Delete item removes that file. The list
 * is read once in onViewCreated and handed to FileListAdapter. The dialog removes the row from the
 * adapter only after the file is gone from disk, so the list and the directory stay in step.
 */
package com.appyet.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.list.FileListAdapter;

/**
 * The files of the app's files folder; a row's menu offers Delete.
 */
public class FilesFragment extends Fragment {
    public FileListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_list_below_bars, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory can't be read, and then the list stays empty
        // instead of failing.
        File[] found = appContext.getFilesDir().listFiles();
        if (found != null) {
            // File ordering compares pathnames, and all entries share one parent, so rows come out
            // in name order; subdirectories are then skipped.
            Arrays.sort(found);
            for (File file : found) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
        adapter.setItemClickListener(new FileListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final int position, View itemView) {
                final File file = adapter.getFile(position);
                new AlertDialog.Builder(requireActivity())
                        .setTitle(file.getName())
                        .setItems(new String[] { getString(R.string.delete) }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If delete fails the row stays, so the list never drops a file
                                // that still exists.
                                if (file.delete()) {
                                    adapter.removeFile(file);
                                }
                            }
                        })
                        .show();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }
}
