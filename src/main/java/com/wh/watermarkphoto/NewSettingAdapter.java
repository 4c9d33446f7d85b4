/*
 * Adapts a list of watermark option entries to a RecyclerView as one row per entry, followed by
 * one extra row that offers a new custom entry. The item count is therefore the list size plus
 * one, and both the view type and the bind step split on position against the list size. Option
 * rows show the label and content and the show switch; code 66 rows also show a logo picture,
 * loaded from a URL on a background thread or from a downsampled local file. Row clicks and user
 * switch toggles go to onItemClickInterface. Reordering uses the nested ItemMoveCallback with an
 * ItemTouchHelper given through setItemTouchHelper: a long press starts the drag, and moveItem
 * swaps entries in the shared list and hands that list to onItemMovedListener.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class NewSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied. moveItem swaps entries inside the caller's list, so the
     * caller sees the new order directly.
     */
    private List<MarkOptionModel> markList;
    private OnItemMovedListener onItemMovedListener;// 元素移动监听器
    /**
     * Taken from the parent in each onCreateViewHolder call and used later by the read-only switch
     * toast.
     */
    private Context itemContext;
    /**
     * Must be set before any row is tapped, because both holders call it without a null check.
     */
    private OnItemClickInterface<MarkOptionModel> onItemClickInterface;
    /**
     * View type ids returned by getItemViewType: SHOW_ITEM for entry rows and CUSTOM_ITEM for the
     * trailing add row.
     */
    private int SHOW_ITEM=1;
    private int CUSTOM_ITEM=2;
    /**
     * While this is null, onShowBindViewHolder clears the long-press listener on every row, so no
     * row can be dragged.
     */
    private ItemTouchHelper itemTouchHelper; // 用于拖拽的ItemTouchHelper


    public NewSettingAdapter(List<MarkOptionModel> markList) {
        this.markList = markList;
    }

    public void setOnItemMovedListener(OnItemMovedListener onItemMovedListener) {
        this.onItemMovedListener = onItemMovedListener;
    }

    public void setOnItemClickInterface(OnItemClickInterface<MarkOptionModel> onItemClickInterface){
        this.onItemClickInterface=onItemClickInterface;
    }

    // 设置ItemTouchHelper
    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        itemContext=parent.getContext();
        // viewType comes from getItemViewType, so the holder made here matches the cast done in
        // onBindViewHolder.
        if(viewType==SHOW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false);
            return new ViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item, parent, false);
            return new CustomViewHolder(view);
        }

    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The only position past the list is the trailing add row. With 5 entries, positions 0 to
        // 4 bind as entries and position 5 binds as the custom row.
        if(position>markList.size()-1){
            onCustomBindViewHolder((CustomViewHolder)holder,position);
        }else {
            onShowBindViewHolder((ViewHolder) holder, position);
        }
    }

    public void onShowBindViewHolder(ViewHolder holder,int position) {
        MarkOptionModel markOptionModel = markList.get(position);
        holder.titleTxt.setText(markOptionModel.getLabel()+":"+markOptionModel.getContent());
        // setChecked fires the holder's change listener here, but that listener returns early
        // because the button is not pressed, so binding is never reported as a user toggle.
        holder.aSwitch.setChecked(markOptionModel.getShow());

        // Only code -1 rows fill valueTxt; the others clear what a recycled holder showed.
        if(markOptionModel.getCode()==-1){
            holder.valueTxt.setText(markOptionModel.getContent());
        }else{
            holder.valueTxt.setText("");
        }

        if(markOptionModel.getCode()==66){//logo的code=66
            holder.addPicture.setVisibility(View.VISIBLE);//展示图片编辑框
            // A path starting with "http" (which also matches https) is fetched over the network;
            // any other non-empty path is decoded as a local file.
            if(markOptionModel.getMarkLogoPath()!=null&&!markOptionModel.getMarkLogoPath().isEmpty()) {
                if(markOptionModel.getMarkLogoPath().startsWith("http")){//网络地址，转bitmap
                    setMarkLogoUrl(holder.addPicture, markOptionModel.getMarkLogoPath());
                }else{
                    holder.addPicture.setImageBitmap(getPictureBitmap(markOptionModel));
                }
            }
        }else{
            // The arrow is hidden only when the title is not editable and the entry is disabled;
            // either condition alone keeps it visible.
            if(!markOptionModel.getEditTitle()&&markOptionModel.getDisable()){//不可编辑不显示箭头
                holder.arrowImg.setVisibility(View.GONE);
            }else{
                holder.arrowImg.setVisibility(View.VISIBLE);
            }
            holder.addPicture.setVisibility(View.GONE);
        }

        holder.aSwitch.setEnabled(!markOptionModel.getSwitchDisable()); // 设置只读Switch
        // A read-only switch is disabled and covered by switchContent, which takes the tap and
        // shows a toast instead.
        if(markOptionModel.getSwitchDisable()){
            holder.switchContent.setVisibility(View.VISIBLE);
            holder.switchContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(itemContext,"此内容不可关闭", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            holder.switchContent.setVisibility(View.GONE);
        }
        // Rows from position 2 on get a long-press drag starter. Other rows, or every row when no
        // helper is set, have the listener cleared so that a recycled holder does not keep one
        // from an earlier row.
        if(position>1&&itemTouchHelper!=null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The drag is started here by hand because ItemMoveCallback turns off built-in
                    // long-press dragging.
                    itemTouchHelper.startDrag(holder);
                    return true;
                }
            });
        }else{
            holder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Downloads on a new thread because Android refuses network calls on the main thread. The
     * stream is decoded, the connection is closed in finally, and the bitmap is posted back to the
     * view so it is set on the main thread. An exception is printed and leaves the view's image as
     * it was. A stream that BitmapFactory cannot decode gives null, which clears the image.
     */
    private void setMarkLogoUrl(ImageView markLogo,String logoUrl){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(logoUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    final Bitmap bitmap;
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    markLogo.post(new Runnable() {
                        @Override
                        public void run() {
                            markLogo.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, reads only the size and returns no
     * pixels, and the sample factor is the width divided by 300, truncated. A 1200-pixel-wide
     * image gives 4 and decodes about 300 wide, a 450-wide image gives 1, and anything under 300
     * gives 0, which falls back to 1.
     */
    private Bitmap getPictureBitmap(MarkOptionModel markOptionModel){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds=true;// 只读取图片尺寸
        Bitmap bitmap= BitmapFactory.decodeFile(markOptionModel.getMarkLogoPath(),options);
        int scaleSize=(int)(options.outWidth/(float)300);
        options.inSampleSize=scaleSize>0?scaleSize:1;
        options.inJustDecodeBounds=false;
        bitmap=BitmapFactory.decodeFile(markOptionModel.getMarkLogoPath(),options);
        return bitmap;
    }


    @Override
    public int getItemCount() {
        // One more than the list for the add row, so an empty list still shows that row.
        return markList.size()+1;
    }

    /**
     * A move is refused when either position is below 2, when either entry has code 66, -1 or 99,
     * or when either position is at or past the list size. An accepted move swaps the two entries,
     * so dragging row 3 onto row 4 exchanges them. It then notifies the view and passes the same
     * list instance to onItemMovedListener.
     */
    public void moveItem(int fromPosition, int toPosition) {
        //前两项不允许移动
        if(toPosition<2||fromPosition<2){
            return;
        }
        //code为66、-1、99的配置项不可移动位置
        if(!checkCanMove(fromPosition)||!checkCanMove(toPosition)){
           return;
        }
        if (fromPosition < markList.size() && toPosition < markList.size()) {
            Collections.swap(markList, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            if (onItemMovedListener != null) {
                onItemMovedListener.onItemMoved(markList);
            }
        }
    }

    /**
     * Entries with code 66, -1 or 99 are pinned in place; every other code can move.
     */
    private boolean checkCanMove(int position){
        MarkOptionModel markOptionModel = markList.get(position);
        if(markOptionModel.getCode()!=66&&markOptionModel.getCode()!=-1&&markOptionModel.getCode()!=99){
            return true;
        }
        return false;
    }

    // 移动监听器接口
    public interface OnItemMovedListener {
        void onItemMoved(List<MarkOptionModel> newList);
    }
    /**
     * Listeners are attached once, when the holder is made, and read getLayoutPosition at event
     * time, so a recycled holder reports the row it currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTxt;
        private TextView valueTxt;
        private ImageView arrowImg;
        private Switch aSwitch;
        private ImageView addPicture;
        private RelativeLayout switchContent;// 专用于关闭的点击

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            aSwitch = itemView.findViewById(R.id.s_v);
            titleTxt = itemView.findViewById(R.id.title);
            valueTxt = itemView.findViewById(R.id.value);
            arrowImg = itemView.findViewById(R.id.right_arrow);
            addPicture=itemView.findViewById(R.id.add_picture);
            switchContent=itemView.findViewById(R.id.switch_content);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickInterface.onItemClick(itemView,markList.get(getLayoutPosition()),getLayoutPosition());
                }
            });

            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!buttonView.isPressed()){
                        return;
                    }
                    // Passes the entry, its position and the new state. The adapter itself does
                    // not change the entry's show flag.
                    onItemClickInterface.switchButtonChangeListener(itemView,markList.get(getLayoutPosition()),getLayoutPosition(),isChecked);
                }
            });
        }
    }

    /**
     * The add row has nothing to bind; its behaviour comes from the click listener set in
     * CustomViewHolder.
     */
    public void onCustomBindViewHolder(CustomViewHolder customViewHolder,int position){

    }

    /**
     * Each tap builds a new entry marked custom, shown, not disabled and with an editable title.
     * It passes that entry with the row's position, which equals the list size, and does not add
     * the entry to markList here.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {


        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarkOptionModel mo=new MarkOptionModel();
                    mo.setDisable(false);
                    mo.setEditTitle(true);
                    mo.setShow(true);
                    mo.setCustom(true);
                    onItemClickInterface.onItemClick(itemView,mo,getLayoutPosition());
                }
            });
        }

    }


    @Override
    public int getItemViewType(int position) {
        // Uses the same boundary as onBindViewHolder; the two must agree, since the bind step
        // casts the holder by position.
        if(position>markList.size()-1){
            return CUSTOM_ITEM;
        }else{
            return SHOW_ITEM;
        }
    }

    /**
     * Allows only up and down drags of entry rows from position 2 to the last entry. Swipe and
     * built-in long-press drag are off, so dragging starts only through startDrag in
     * onShowBindViewHolder. The callback reads the adapter's list directly.
     */
    public static class ItemMoveCallback extends ItemTouchHelper.Callback {
        private final NewSettingAdapter adapter;

        public ItemMoveCallback(NewSettingAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                    @NonNull RecyclerView.ViewHolder viewHolder) {
            int adapterPosition = viewHolder.getAdapterPosition();
            // With 6 entries, positions 2 to 5 can be dragged, while positions 0 and 1 and the add
            // row at 6 get zero flags.
            if (adapterPosition >= 2 && adapterPosition < adapter.markList.size()) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // A target among the first two rows or on the add row refuses the move. When both
            // positions are in range this returns true, whatever moveItem decides about pinned
            // codes.
            if (toPosition < 2 || toPosition >= adapter.markList.size()) {
                return false;
            }
            if (fromPosition >= 2 && fromPosition < adapter.markList.size()) {
                adapter.moveItem(fromPosition, toPosition);
                return true;
            }
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // 不处理滑动事件
        }
    }
}
