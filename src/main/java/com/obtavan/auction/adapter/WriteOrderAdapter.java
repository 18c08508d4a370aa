/*
 * Keeps up to three picked photos for an order form in a RecyclerView, plus a trailing placeholder
 * that acts as the add-photo slot. bitmaps holds the photos, followed by addButtonBitmap while
 * fewer than three are set, and full records that the placeholder has been dropped. replacePhoto
 * and removePhoto keep that shape. bindItemHolder shows each slot either as a photo with a delete
 * icon or as the add slot with a counter, and taps go back to the listener. photoPaths maps each
 * photo bitmap to its file path so a delete can report which file it was.
 */
package com.obtavan.auction.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtavan.auction.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WriteOrderAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<Bitmap> bitmaps;
    private HashMap<Bitmap, String> photoPaths;
    private Bitmap addButtonBitmap;
    /**
     * True only when three photos fill the list and no placeholder is present.
     */
    private boolean full = false;
    private OnImageActionListener listener;

    class PhotoViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout layout;
        private ImageView imageView;
        private ImageView deleteView;
        private LinearLayout defaultLayout;
        private TextView defaultText;

        public PhotoViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.auction_write_order_layout);
            imageView = view.findViewById(R.id.auction_write_order_img);
            deleteView = view.findViewById(R.id.auction_delete_image);
            defaultLayout = view.findViewById(R.id.auction_default_layout);
            defaultText = view.findViewById(R.id.auction_default_text);
        }
    }

    public WriteOrderAdapter(Context context) {
        this.context = context;
        bitmaps = new ArrayList<>();
        photoPaths = new HashMap<>();
        // 列表末尾的占位图作为“添加图片”入口
        addButtonBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher);
        bitmaps.add(addButtonBitmap);
    }

    /**
     * Given the placeholder's index, the placeholder is overwritten and a new one appended while
     * room remains. From [add], calls at index 0, 1 and 2 give [p1, add], then [p1, p2, add], then
     * [p1, p2, p3] with full set.
     */
    public void replacePhoto(int index, String path, Bitmap bitmap) {
        bitmaps.set(index, bitmap);
        photoPaths.put(bitmap, path);
        if (bitmaps.size() < 3) {
            full = false;
            bitmaps.add(addButtonBitmap);
        } else {
            full = true;
        }
        notifyDataSetChanged();
    }

    public void removePhoto(int index) {
        // When full, the removal leaves two photos, so a placeholder is appended again; otherwise
        // the existing placeholder stays at the end.
        if (full) {
            full = false;
            bitmaps.remove(index);
            bitmaps.add(addButtonBitmap);
        } else {
            full = false;
            bitmaps.remove(index);
        }
        notifyDataSetChanged();
    }

    public int getDisplayCount(){
        // Counts photos only: with [p1, add] it is 1, and with three photos and full set it is 3.
        return full ? bitmaps.size() : bitmaps.size() - 1;
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((PhotoViewHolder) holder, position);
    }

    public void bindItemHolder(PhotoViewHolder holder,final int position) {
        if (full) {
            holder.layout.setVisibility(View.VISIBLE);
            holder.defaultLayout.setVisibility(View.GONE);
            holder.deleteView.setVisibility(View.VISIBLE);
        } else {
            // A lone entry can only be the placeholder, so the row shows the add prompt instead of
            // a counter.
            if (bitmaps.size() == 1) {
                holder.layout.setVisibility(View.GONE);
                holder.defaultLayout.setVisibility(View.VISIBLE);
                holder.defaultText.setText("添加图片");
            } else {
                if (position == bitmaps.size() - 1) {
                    holder.layout.setVisibility(View.GONE);
                    holder.defaultLayout.setVisibility(View.VISIBLE);
                    holder.defaultText.setText(getDisplayCount() + "/3");
                } else {
                    holder.layout.setVisibility(View.VISIBLE);
                    holder.defaultLayout.setVisibility(View.GONE);
                    holder.deleteView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Set for every slot, including the placeholder, whose image layout is hidden.
        holder.imageView.setImageBitmap(bitmaps.get(position));

        // The path mapping is dropped before the listener runs; the list itself is not changed
        // here, so the slot goes away only if removePhoto is called.
        holder.deleteView.setOnClickListener(v -> {
            if (listener != null) {
                Bitmap bitmap = bitmaps.get(position);
                String path = photoPaths.get(bitmap);
                photoPaths.remove(bitmap);
                listener.onDeleteClick(position, path);
            }
        });
        holder.defaultLayout.setOnClickListener(v -> {
            // Only the last slot triggers add; when full, that slot is a photo whose default
            // layout is hidden.
            if (position == bitmaps.size() - 1) {
                listener.onAddClick(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public PhotoViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.auction_write_order_item, parent, false);
        return new PhotoViewHolder(view);
    }

    public void setOnImageActionListener(OnImageActionListener listener) {
        this.listener = listener;
    }

    public interface OnImageActionListener {

        void onDeleteClick(int index, String path);

        void onAddClick(int index);
    }
}
