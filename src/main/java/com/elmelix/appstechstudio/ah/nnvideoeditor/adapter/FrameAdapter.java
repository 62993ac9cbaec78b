/*
 * Backs a GridView of captured frames: each cell loads its frame's file through ImageLoader and,
 * when tapped, starts AU_ZoomActivity with that file's path as EXTRA_IMAGE_PATH.
 */
package com.elmelix.appstechstudio.ah.nnvideoeditor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elmelix.appstechstudio.ah.nnvideoeditor.Au_activity.AU_ZoomActivity;
import com.elmelix.appstechstudio.ah.nnvideoeditor.model.FrameItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The captured frames as grid cells; a tap on one opens it in AU_ZoomActivity.
 */
public class FrameAdapter extends BaseAdapter {
    public static boolean selectionMode;

    private final Context context;
    private final ImageLoader imageLoader;
    /**
     * Kept by reference, not copied, so frames added to this list appear once the adapter is
     * notified.
     */
    private final ArrayList<FrameItem> frameItems;

    public FrameAdapter(Context context, ImageLoader imageLoader, ArrayList<FrameItem> frameItems) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.frameItems = frameItems;
    }

    @Override
    public int getCount() {
        return frameItems.size();
    }

    @Override
    public FrameItem getItem(int position) {
        return frameItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter creates only ImageViews, so a recycled convertView
        // is one of them.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Cells are a fixed 200 by 200 pixels, cropped to fill.
            imageView.setLayoutParams(new AbsListView.LayoutParams(200, 200));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        final String path = getItem(position).getPath();
        imageLoader.displayImage("file://" + path, imageView);
        // Set on every bind, not only on creation, so a recycled cell opens the frame it shows now
        // rather than an earlier one.
        imageView.setOnClickListener(view -> {
            Intent intent = new Intent(context, AU_ZoomActivity.class);
            intent.putExtra("EXTRA_IMAGE_PATH", path);
            context.startActivity(intent);
        });
        return imageView;
    }
}
