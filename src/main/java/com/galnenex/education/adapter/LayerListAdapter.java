/*
 * Keeps the constructor and the setSelectedPosition signature of a layer list with empty bodies,
 * so calls to them compile and do nothing.
 */
package com.galnenex.education.adapter;

import com.galnenex.education.views.TemplateStickerView;

import java.util.List;

@Deprecated
public class LayerListAdapter {
    public interface OnLayerClickListener {
        void onLayerClick(int position, TemplateStickerView layer);
    }

    public LayerListAdapter(List<TemplateStickerView> layers, OnLayerClickListener listener) { }

    public void setSelectedPosition(int position) { }
}
