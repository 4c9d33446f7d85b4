/*
 * Binds a list of strings to item_history rows for a RecyclerView. The adapter holds the caller's
 * list itself, not a copy. The click listeners read both the list and the listener field at click
 * time, so a listener set after the holders were made still applies.
 */
package com.wh.watermarkphoto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Input history of the edit screen: a row shows one entry; a tap on it and on its delete icon
 * go to the OnItemClickInterface.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private List<String> historyList;
    private OnItemClickInterface<String> onItemClickInterface;

    public HistoryAdapter(List<String> historyList) {
        this.historyList = historyList;
    }

    public void setOnItemClickInterface(OnItemClickInterface<String> onItemClickInterface) {
        this.onItemClickInterface = onItemClickInterface;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter afterwards, or rows keep
     * showing the old entries until they rebind.
     */
    public void setHistoryList(List<String> historyList) {
        this.historyList = historyList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.text.setText(historyList.get(position));
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Non-static, so its listeners can reach the adapter's current list and listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView text;
        private ImageView delete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.history_text);
            delete = itemView.findViewById(R.id.history_delete);
            itemView.setOnClickListener(v -> {
                // The position from the latest layout pass is read at click time and indexes the
                // adapter's current list, so it follows rows moved or removed since binding.
                int position = getLayoutPosition();
                onItemClickInterface.onItemClick(itemView, historyList.get(position), position);
            });
            delete.setOnClickListener(v -> {
                int position = getLayoutPosition();
                onItemClickInterface.historyDeleteClick(historyList.get(position), position);
            });
        }
    }
}
