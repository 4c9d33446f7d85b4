/*
 * Shows the device's gallery photos in a three-column grid grouped under date headers, loads them
 * a page at a time, and returns the chosen photo's index. onCreate sets up an LRU bitmap cache and
 * the grid, then loadImages asks AssetsPhotoUtils for a page. Each page is appended to allPhotos,
 * grouped by day into photosByDate on a background task, and flattened into photoItems with one
 * header per day before the adapter refreshes. The isLoading flag lets only one page load at a
 * time, and scrolling near the end requests the next page. Thumbnails are decoded at reduced size
 * on a three-thread pool and cached by URI string.
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册选择页面，采用采样解码和内存缓存优化性能，支持分批加载和按日期分组显示
 */
public class TotalPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    // 内存缓存
    private LruCache<String, Bitmap> mMemoryCache;
    
    // 每页图片数量
    private static final int PAGE_SIZE = 20;
    
    // UI组件
    private RecyclerView photoRecyclerView;
    /**
     * Created in setupRecyclerView; the span lookup and the grouping task both call into it, so it
     * must exist before the first page loads.
     */
    private PhotoAdapter photoAdapter;
    /**
     * Flattened list the adapter reads, mixing DateHeader and PhotoItem objects: each day's header
     * is followed by that day's photos. It is rebuilt whole after every page.
     */
    private List<Object> photoItems = new ArrayList<>();
    /**
     * Every photo loaded so far, in page order; the index sent back on selection is a position in
     * this list, not in the grid.
     */
    private List<AssetsPhotoUtils.PhotoItem> allPhotos = new ArrayList<>();
    private ImageView btnBack;
    
    // 分页加载相关
    private int currentPage = 0;
    /**
     * Set before a page is requested and cleared when the page comes back empty or its grouping
     * task finishes, so scroll events don't start overlapping loads.
     */
    private boolean isLoading = false;
    
    // 按日期分组
    private final Map<String, List<AssetsPhotoUtils.PhotoItem>> photosByDate = new HashMap<>();
    
    // 线程池
    private final ExecutorService imageLoadExecutor = Executors.newFixedThreadPool(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_photo);

        ImmersionBar.with(this)
                .transparentStatusBar()
                .init();
        
        // 初始化缓存
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The cache capacity is in KB: maxMemory is converted to KB and an eighth is taken, so a
        // 256 MB heap gives 262144 KB and a 32768 KB cache.
        final int cacheSize = maxMemory / 8; // 使用可用内存的1/8
        
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes each entry in KB to match the capacity unit; a 200x150 bitmap at 4 bytes
                // per pixel is 120000 bytes and counts as 117.
                return bitmap.getByteCount() / 1024;
            }
        };

        // The views and the adapter must be set up before the first load, because the load path
        // ends in photoAdapter.notifyDataSetChanged.
        initViews();
        setupRecyclerView();
        loadImages(currentPage);
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        photoRecyclerView = findViewById(R.id.photo_recycler_view);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
    }
    
    /**
     * 设置RecyclerView
     */
    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        
        // 设置日期标题的跨越配置
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 检查位置是否有效
                if (position < 0 || position >= photoItems.size()) {
                    // Positions outside the current list get a single span instead of indexing
                    // photoItems.
                    return 1;
                }
                
                // Headers fill all three columns, so each day's photos start on a new row.
                int viewType = photoAdapter.getItemViewType(position);
                // 日期头部占满一行
                return (viewType == PhotoAdapter.VIEW_TYPE_HEADER) ? 3 : 1;
            }
        });
        
        photoRecyclerView.setLayoutManager(layoutManager);
        
        photoAdapter = new PhotoAdapter();
        photoRecyclerView.setAdapter(photoAdapter);
        photoRecyclerView.setItemViewCacheSize(PAGE_SIZE);
        
        // 优化渲染性能
        photoRecyclerView.setDrawingCacheEnabled(true);
        photoRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        
        // 添加滚动监听以实现懒加载
        photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // 如果不是正在加载，则加载更多
                if (!isLoading) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    
                    // Fires when the last visible position is within five items of the end. With
                    // 30 items, first visible 20 and 6 on screen, 26 >= 25, so page currentPage+1
                    // is requested. findFirstVisibleItemPosition returns -1 when nothing is laid
                    // out, which the second test excludes, and the permission test keeps scrolling
                    // from re-prompting.
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 5
                            && firstVisibleItemPosition >= 0
                            && AssetsPhotoUtils.hasGalleryPermission(TotalPhotoActivity.this)) {
                        // 到达列表底部前5项，开始加载下一页
                        loadImages(currentPage + 1);
                    }
                }
            }
        });
    }
    
    /**
     * 加载图片，支持分页
     */
    private void loadImages(int page) {
        if (isLoading) return;
        
        if (!AssetsPhotoUtils.hasGalleryPermission(this)) {
            // Request code 100 is matched in onRequestPermissionsResult, which retries the same
            // page once access is granted.
            AssetsPhotoUtils.requestGalleryPermission(this, 100);
            return;
        }
        
        isLoading = true;
        
        // 使用AssetsPhotoUtils的异步加载方法
        AssetsPhotoUtils.getPhotosByPageAsync(this, page, PAGE_SIZE, newPhotos -> {
            // An empty page ends loading without advancing currentPage, so a later scroll asks for
            // the same page again.
            if (newPhotos.isEmpty()) {
                isLoading = false;
                return;
            }
            
            int oldSize = photoItems.size();
            allPhotos.addAll(newPhotos);
            // currentPage moves forward only for pages that returned photos.
            currentPage = page;
            
            // 处理按日期分组
            new ProcessPhotosTask(newPhotos, oldSize).execute();
        });
    }
    
    /**
     * 处理照片按日期分组的任务
     */
    private class ProcessPhotosTask extends AsyncTask<Void, Void, Boolean> {
        private final List<AssetsPhotoUtils.PhotoItem> newPhotos;
        private final int oldSize;
        
        ProcessPhotosTask(List<AssetsPhotoUtils.PhotoItem> newPhotos, int oldSize) {
            this.newPhotos = newPhotos;
            this.oldSize = oldSize;
        }
        
        /**
         * Grouping runs off the main thread and fills photosByDate; the flattened list is rebuilt
         * only in onPostExecute, on the main thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // 按日期分组新照片
            organizePhotosByDate(newPhotos);
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // 重建照片项目列表, on the UI thread that the adapter reads it from
                rebuildPhotoItems();
                // A full refresh is used because new photos can join older days or add days
                // anywhere in the sorted order, not only at the end.
                photoAdapter.notifyDataSetChanged();
            }
            // Cleared last, so the next page can't start until the grid reflects this one.
            isLoading = false;
        }
    }
    
    /**
     * 将照片组织到相应的日期
     */
    private void organizePhotosByDate(List<AssetsPhotoUtils.PhotoItem> photos) {
        // The day key uses the default time zone and locale, so the same timestamp can fall on
        // different days on different devices.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        
        for (AssetsPhotoUtils.PhotoItem photo : photos) {
            // 获取照片日期 (优先使用DATE_TAKEN，回退到DATE_ADDED)
            long dateMs = photo.dateTaken > 0 ? photo.dateTaken : photo.dateAdded * 1000;
            String dateStr = format.format(new Date(dateMs));
            
            // Photos are appended to their day's list in arrival order, so within a day the grid
            // keeps page order.
            if (!photosByDate.containsKey(dateStr)) {
                photosByDate.put(dateStr, new ArrayList<>());
            }
            
            photosByDate.get(dateStr).add(photo);
        }
    }
    
    /**
     * 重建照片项目列表，包含日期头部
     */
    private void rebuildPhotoItems() {
        photoItems.clear();
        
        // 按日期排序 (最新日期优先)
        List<String> sortedDates = new ArrayList<>(photosByDate.keySet());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // yyyy-MM-dd keys sort as dates when compared as strings, so reversing the comparison
            // puts the newest day first. Both branches give the same order; the version test only
            // selects List.sort on API 24 and above.
            sortedDates.sort((d1, d2) -> d2.compareTo(d1));
        } else {
            Collections.sort(sortedDates, new Comparator<String>() {
                @Override
                public int compare(String d1, String d2) {
                    return d2.compareTo(d1);
                }
            });
        }
        
        // 构建包含日期头部的列表
        for (String date : sortedDates) {
            List<AssetsPhotoUtils.PhotoItem> datePhotos = photosByDate.get(date);
            if (datePhotos != null && !datePhotos.isEmpty()) {
                // 添加日期头部
                DateHeader header = new DateHeader(date, datePhotos.size());
                photoItems.add(header);
                
                // 添加该日期的所有照片
                photoItems.addAll(datePhotos);
            }
        }
    }

    /**
     * 日期头部数据对象
     */
    private static class DateHeader {
        /**
         * date holds the yyyy-MM-dd key from photosByDate; the adapter compares it with today's
         * key and parses it for display.
         */
        String date;
        int count;
        
        DateHeader(String date, int count) {
            this.date = date;
            this.count = count;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code, or a denial, closes the page after a toast.
        if (requestCode == 100 && AssetsPhotoUtils.hasGalleryPermission(this)) {
            loadImages(currentPage);
        } else {
            Toast.makeText(this, "需要相册权限才能查看图片", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * 照片适配器
     */
    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The view type decides both the span size in the grid and which layout onCreateViewHolder
         * inflates.
         */
        static final int VIEW_TYPE_HEADER = 0;
        static final int VIEW_TYPE_PHOTO = 1;

        @Override
        public int getItemViewType(int position) {
            // 检查位置是否有效
            if (position < 0 || position >= photoItems.size()) {
                return VIEW_TYPE_PHOTO; // 默认返回照片类型
            }

            // 是否是日期头部
            return photoItems.get(position) instanceof DateHeader ?
                    VIEW_TYPE_HEADER : VIEW_TYPE_PHOTO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_HEADER) {
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_date_header, parent, false);
                return new HeaderViewHolder(headerView);
            } else {
                View photoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_photo_grid, parent, false);

                return new PhotoViewHolder(photoView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // 检查位置是否有效
            if (position < 0 || position >= photoItems.size()) {
                return; // 无效位置，直接返回不做任何操作
            }

            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                DateHeader header = (DateHeader) photoItems.get(position);

                // 格式化日期显示
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Today's key uses the same pattern as organizePhotosByDate, so an exact string
                // match identifies today's header.
                String todayStr = format.format(new Date());
                String displayDate;

                if (header.date.equals(todayStr)) {
                    displayDate = "今天";
                } else {
                    try {
                        Date date = format.parse(header.date);

                        // 拼接为“年月日”格式
                        Calendar recordCal = Calendar.getInstance();
                        recordCal.setTime(date);

                        // Calendar months start at zero, hence the +1; fields print without
                        // leading zeros, so a key ending in -03-07 shows as 3月7日.
                        displayDate = recordCal.get(Calendar.YEAR) + "年" + (recordCal.get(Calendar.MONTH) + 1) + "月"
                                + recordCal.get(Calendar.DAY_OF_MONTH) + "日";
                    } catch (Exception e) {
                        // A key that can't be parsed is shown as it is.
                        displayDate = header.date;
                    }
                }

                headerHolder.dateText.setText(displayDate);
                headerHolder.photoCount.setText("(" + header.count + ")");

            } else if (holder instanceof PhotoViewHolder) {
                PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
                // The placeholder goes in before loading so a recycled cell doesn't keep showing
                // its previous photo while the new one decodes.
                AssetsPhotoUtils.PhotoItem item = (AssetsPhotoUtils.PhotoItem) photoItems.get(position);
                
                // 显示占位符
                photoHolder.imageView.setImageResource(R.drawable.placeholder_image);
                
                // 异步加载图片
                loadBitmapAsync(item.uri, photoHolder.imageView);
                
                // 点击事件
                photoHolder.itemView.setOnClickListener(v -> {
                    // 找到原始照片列表中对应的位置
                    int originalPosition = allPhotos.indexOf(item);
                    // indexOf matches by equals on PhotoItem; when the item isn't found, the tap
                    // does nothing.
                    if (originalPosition != -1) {
                        // 设置结果并返回
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("position", originalPosition);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return photoItems.size();
        }

        /**
         * 照片ViewHolder
         */
        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            PhotoViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.grid_image);
            }
        }

        /**
         * 日期头部ViewHolder
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView photoCount;

            HeaderViewHolder(View itemView) {
                super(itemView);
                dateText = itemView.findViewById(R.id.date_text);
                photoCount = itemView.findViewById(R.id.photo_count);
            }
        }
    }
    
    /**
     * 异步加载位图
     */
    private void loadBitmapAsync(Uri uri, ImageView imageView) {
        // The URI string serves as both the cache key and the view tag.
        final String imageKey = uri.toString();
        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        // The cell's current photo: a late decode for a photo it no longer shows is not set.
        imageView.setTag(imageKey);

        if (bitmap != null) {
            // 内存缓存命中
            imageView.setImageBitmap(bitmap);
        } else {
            // On a cache miss, the decode is queued on the three-thread pool.
            imageLoadExecutor.execute(new BitmapWorkerTask(imageView, uri, imageKey));
        }
    }
    
    /**
     * 后台加载位图任务
     */
    private class BitmapWorkerTask implements Runnable {
        /**
         * Holds the view weakly, so a queued task doesn't keep it reachable.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final Uri uri;
        private final String imageKey;
        
        BitmapWorkerTask(ImageView imageView, Uri uri, String imageKey) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.uri = uri;
            this.imageKey = imageKey;
        }
        
        @Override
        public void run() {
            // 缩小图片尺寸
            final int reqWidth = 200;
            final int reqHeight = 200;
            
            // 200x200 is only the target for sampling; the size shrinks by powers of two, so the
            // result can stay larger than that.
            final Bitmap bitmap = decodeSampledBitmapFromUri(uri, reqWidth, reqHeight);
            if (bitmap != null) {
                // Cached even when the view is gone, so a later bind of the same URI hits the
                // cache.
                addBitmapToMemoryCache(imageKey, bitmap);
                
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(() -> {
                        // The tag is read on the UI thread, where binding also sets it, so the
                        // comparison sees the most recent bind.
                        if (imageKey.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    });
                }
            }
        }
    }
    
    /**
     * 添加位图到内存缓存
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; a later decode of the same URI doesn't
        // replace it.
        if (getBitmapFromMemCache(key) == null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }
    
    /**
     * 从内存缓存获取位图
     */
    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
    
    /**
     * 从URI解码采样后的位图
     */
    private Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {
        try {
            // 首先只解码尺寸，不解码位图内容
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only pass returns no bitmap and only fills outWidth and outHeight. It
            // reads from the stream, so the second decode opens a fresh one. Each is closed after.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            
            // 计算采样率
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            
            // 按采样率解码位图
            options.inJustDecodeBounds = false;
            
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            // A stream that can't be opened yields null, which the worker treats as no image, so
            // the placeholder stays.
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 计算图片采样大小
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // Finds the largest power of two that keeps both halved dimensions at or above the target.
        // For 4000x3000 and 200x200, the halves are 2000 and 1500; 1500 divided by 1, 2 and 4
        // stays at least 200, but 1500/8 = 187 does not, so it returns 8 and the decode is
        // 500x375. Images that already fit keep 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理缓存
        if (mMemoryCache != null) {
            // Releases the cache's references to bitmaps when the page is destroyed.
            mMemoryCache.evictAll();
        }
        // Queued decodes still run; then the pool's threads end.
        imageLoadExecutor.shutdown();
    }
}
