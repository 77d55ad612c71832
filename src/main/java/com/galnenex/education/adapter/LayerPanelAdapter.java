/*
 * Drives a layer panel in which each row mirrors one EditableStickerView from a shared list. Each
 * row shows a name, a preview, and eye, lock, delete and drag-handle controls that act directly on
 * the sticker. Visibility and lock are read from and written to the sticker view itself rather
 * than stored here, so a rebind always reflects the sticker's current state. onMove swaps entries
 * in the caller's list and reports the move through LayerCallback, and removeItem drops a row by
 * index.
 */
package com.galnenex.education.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenex.education.R;
import com.galnenex.education.stickers.EditableStickerView;
import com.galnenex.education.views.TemplateStickerView;

import java.util.Collections;
import java.util.List;

public class LayerPanelAdapter extends RecyclerView.Adapter<LayerPanelAdapter.VH> {

    /**
     * This is the same list instance the caller passed in, so swaps and removals here change it in
     * place.
     */
    private final List<EditableStickerView> layers;

    private final LayerCallback callback;

    /**
     * Receives row events. Of its methods, this adapter calls only onStartDrag and onLayerMoved.
     */
    public interface LayerCallback {

        void onLayerMoved(int from, int to);
        void onLayerDeleted(int position, TemplateStickerView layer);
        void onLayerLockChanged(int position, TemplateStickerView layer, boolean isLocked);
        void onLayerVisibilityChanged(int position, TemplateStickerView layer, boolean isVisible);
        void onStartDrag(VH vh);
    }

    public LayerPanelAdapter(List<EditableStickerView> layers, LayerCallback callback) {
        this.layers   = layers;
        this.callback = callback;
    }

    // ══════════════════════════════════════════════════════════
    //  ViewHolder
    // ══════════════════════════════════════════════════════════

    public static class VH extends RecyclerView.ViewHolder {
        ImageView ivEye;
        TextView  tvName;
        ImageView ivDelete;
        ImageView ivLock;
        ImageView ivDragHandle;
        ImageView ivPosterImg;

        VH(@NonNull View v) {
            super(v);
            ivEye        = v.findViewById(R.id.ivEye);
            tvName       = v.findViewById(R.id.tvLayerName);
            ivDelete     = v.findViewById(R.id.ivDelete);
            ivLock       = v.findViewById(R.id.ivLayerLock);
            ivDragHandle = v.findViewById(R.id.ivDragHandle);
            ivPosterImg  = v.findViewById(R.id.ivPosterImg);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  RecyclerView overrides
    // ══════════════════════════════════════════════════════════

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        EditableStickerView view = layers.get(position);

        // A snapshot taken at bind time. The lock listener rebinds the row, so these values are
        // refreshed after a lock change. The eye listener updates only its own icon and leaves
        // currentlyVisible unchanged.
        boolean currentlyLocked  = view.isLocked();
        boolean currentlyVisible = view.getVisibility() == View.VISIBLE;
        boolean snapIsText       = view.isText();

        // A text layer is named by its text and any other layer by its component name. An
        // exception while reading leaves the name empty, which triggers the fallback.
        String localText = "";
        try {
            if (view.isText()) {
                localText = view.getTextInfo().getTEXT();
            } else if (view.getComponentInfo() != null) {
                localText = view.getComponentInfo().getName();
            }
        } catch (Exception ignored) {}

        // Example: an image layer at position 2 with no component name shows "Image 3".
        String displayName = (localText != null && !localText.isEmpty())
                ? localText
                : ((!snapIsText ? "Image " : "Text ") + (position + 1));
        h.tvName.setText(displayName);

        // A sticker without a bitmap falls back to a text or sticker icon, chosen by its type.
        if (view.getMainImageBitmap() != null) {
            h.ivPosterImg.setImageBitmap(view.getMainImageBitmap());
            h.ivPosterImg.setVisibility(View.VISIBLE);
        } else {
            h.ivPosterImg.setImageResource(
                    snapIsText ? R.drawable.ic_text_add : R.drawable.ic_sticker);
            h.ivPosterImg.setVisibility(View.VISIBLE);
        }

        // Tapping the name or the preview passes a tap to the sticker itself.
        View.OnClickListener openOptions = v -> view.performTap();
        h.tvName.setOnClickListener(openOptions);
        h.ivPosterImg.setOnClickListener(openOptions);

        // The eye icon never changes, and a hidden layer is shown only by dimming it to 0.3 alpha.
        h.ivEye.setImageResource(R.drawable.ic_eye_on);
        h.ivEye.setAlpha(currentlyVisible ? 1.0f : 0.3f);

        h.ivEye.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) { return; }

            // Reads the live visibility, because currentlyVisible is out of date after the first
            // tap, and this keeps repeated taps toggling correctly.
            boolean newVisible = view.getVisibility() != View.VISIBLE;

            // Hidden layers are made INVISIBLE, not GONE
            view.setVisibility(newVisible ? View.VISIBLE : View.INVISIBLE);

            h.ivEye.setAlpha(newVisible ? 1.0f : 0.3f);
        });

        h.ivLock.setImageResource(currentlyLocked ? R.drawable.ic_lock : R.drawable.ic_unlock);
        h.ivLock.setAlpha(currentlyLocked ? 1.0f : 0.4f);

        h.ivLock.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) { return; }

            boolean newLocked = !view.isLocked(); // Read live value
            view.setLocked(newLocked);

            // The rebind refreshes the lock icon and also the delete and drag-handle dimming,
            // which depend on the lock snapshot.
            notifyItemChanged(pos);
        });

        h.ivDelete.setImageResource(R.drawable.ic_delete_layer);
        // The delete control is dimmed and ignores taps based on the lock state captured at the
        // last bind. Toggling the lock rebinds the row, so the two stay in step.
        h.ivDelete.setAlpha(currentlyLocked ? 0.2f : 1f);
        h.ivDelete.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || currentlyLocked) { return; }

            // Asks the editor to delete the sticker; its row goes once the user confirms.
            view.performDelete();
        });

        // ── DRAG HANDLE — start drag only when unlocked ──
        h.ivDragHandle.setAlpha(currentlyLocked ? 0.2f : 1f);
        // Only ACTION_DOWN can start a drag. Returning false leaves the touch unconsumed, so other
        // handling of the event goes on.
        h.ivDragHandle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (!currentlyLocked && callback != null) {
                    callback.onStartDrag(h);
                }
            }
            return false;
        });
    }

    @Override
    public int getItemCount() { return layers.size(); }

    /**
     * Swaps the two rows in the list and in the display, then reports from and to. It returns
     * false and changes nothing when either holder has lost its position. Because it swaps rather
     * than shifts, a jump across several rows exchanges only the two ends. Moving one step at a
     * time gives the same order as a shift.
     */
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder from,
                          RecyclerView.ViewHolder to) {
        int fromPos = from.getAdapterPosition();
        int toPos   = to.getAdapterPosition();
        if (fromPos == RecyclerView.NO_POSITION || toPos == RecyclerView.NO_POSITION) {
            return false;
        }

        Collections.swap(layers, fromPos, toPos);
        notifyItemMoved(fromPos, toPos);

        if (callback != null) {
            callback.onLayerMoved(fromPos, toPos);
        }
        return true;
    }

    /**
     * Positions outside 0..size-1, such as NO_POSITION, are ignored. Only this row is notified, so
     * the rows below keep their old bound positions until they rebind, while the click handlers
     * read getAdapterPosition at tap time.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < layers.size()) {
            layers.remove(position);
            notifyItemRemoved(position);
        }
    }
}
