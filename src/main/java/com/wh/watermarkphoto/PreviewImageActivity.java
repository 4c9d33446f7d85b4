/*
 * Shows gallery photos full screen in a ViewPager2. It loads them ten at a time through
 * AssetsPhotoUtils and appends each page to imageList, which backs the inner adapter. The start
 * position comes from the intent or from TotalPhotoActivity, and pages keep loading until that
 * position exists, while swiping near the end asks for the next page; isLoading keeps loads from
 * overlapping. Deleting goes through AssetsPhotoUtils.deletePhoto. Below Android 11 the entry is
 * removed at once; otherwise it is removed in onActivityResult when the delete request returns
 * RESULT_OK, using the index saved in pendingDeletePosition. Any deletion sets result 888.
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览界面
 */
public class PreviewImageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for TotalPhotoActivity, matched in onActivityResult.
     */
    private static final int REQUEST_TOTAL_PHOTO = 1001;
    private static final int PAGE_SIZE = 10;

    private ViewPager2 viewPager;
    private ImageView btnBack;
    private LinearLayout layoutTotal;
    private LinearLayout layoutDel;
    private ImageAdapter imageAdapter;
    private List<AssetsPhotoUtils.PhotoItem> imageList = new ArrayList<>();
    /**
     * The last page that returned photos. It advances only when a load brings back at least one
     * photo.
     */
    private int currentPage = 0;
    /**
     * Set before each async load and cleared in its callback. While it is true, loadImages returns
     * at once and swipes do not ask for more.
     */
    private boolean isLoading = false;
    private int currentPosition = 0;
    /**
     * -1 means no deletion is waiting for its confirmation result.
     */
    private int pendingDeletePosition = -1;
    /**
     * Becomes true once any photo has been deleted, so that the back button reports result 888.
     */
    private boolean delStatus=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);

        //状态栏透明
        ImmersionBar.with(this)
                .transparentStatusBar()
                .init();

        // 获取传递的位置参数
        if (getIntent() != null && getIntent().hasExtra("position")) {
            // Without the extra, the pager starts at 0.
            currentPosition = getIntent().getIntExtra("position", 0);
        }
        // The adapter must exist before loadImages runs, because the load callback notifies
        // imageAdapter.
        initViews();
        setupViewPager();
        loadImages(currentPage);
        delStatus=false;
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewPager);
        btnBack = findViewById(R.id.btn_back);
        layoutTotal = findViewById(R.id.total_photo_layout);
        layoutDel=findViewById(R.id.del_layout);

        btnBack.setOnClickListener(this);
        layoutTotal.setOnClickListener(this);
        layoutDel.setOnClickListener(this);
    }

    private void setupViewPager() {
        imageAdapter = new ImageAdapter();
        viewPager.setAdapter(imageAdapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPosition = position;

                // 滑动到倒数第三个时加载更多
                if (position >= imageList.size() - 3 && !isLoading) {
                    // Reached from position size - 3 on: with 10 photos loaded, selecting position
                    // 7 asks for page currentPage + 1. Checking permission here keeps a swipe from
                    // opening a permission request, which loadImages would otherwise do.
                    if (AssetsPhotoUtils.hasGalleryPermission(PreviewImageActivity.this)) {
                        loadImages(currentPage + 1);
                    }
                }
            }
        });
    }

    private void loadImages(int page) {
        // A call made while a load is running returns without being queued, so it is not retried
        // later.
        if (isLoading) return;

        if (!AssetsPhotoUtils.hasGalleryPermission(this)) {
            // Request code 100 is matched in onRequestPermissionsResult, which retries the same
            // page once permission is granted.
            AssetsPhotoUtils.requestGalleryPermission(this, 100);
            return;
        }

        isLoading = true;

        AssetsPhotoUtils.getPhotosByPageAsync(this, page, PAGE_SIZE, photos -> {
            if (!photos.isEmpty()) {
                int oldSize = imageList.size();
                imageList.addAll(photos);
                // Only the new range is announced, so pages already shown are not rebound.
                imageAdapter.notifyItemRangeInserted(oldSize, photos.size());
                // An empty page leaves currentPage unchanged, so a later swipe asks for that same
                // page again.
                currentPage = page;

                // 设置当前显示的图片位置
                if (currentPosition > 0 && currentPosition < imageList.size()) {
                    // A wanted position (from the intent or All photos) is shown once its page
                    // is loaded. For example, position 15 shows after the second page.
                    viewPager.setCurrentItem(currentPosition, false);
                }
            }
            // Cleared before the chained call below, which would otherwise return at once on the
            // isLoading check.
            isLoading = false;
            // Until the wanted position is loaded, the next page follows.
            if (!photos.isEmpty() && currentPosition >= imageList.size()) {
                loadImages(page + 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or any other request code, shows a toast and closes the screen.
        if (requestCode == 100 && AssetsPhotoUtils.hasGalleryPermission(this)) {
            loadImages(currentPage);
        } else {
            Toast.makeText(this, "需要相册权限才能查看图片", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TOTAL_PHOTO && resultCode == RESULT_OK && data != null) {
            int position = data.getIntExtra("position", -1);
            // -1 means the extra is missing. A position beyond the loaded pages is shown once
            // the next pages have loaded it.
            if (position != -1) {
                currentPosition = position;
                if (position < imageList.size()) {
                    viewPager.setCurrentItem(currentPosition, false);
                } else {
                    loadImages(currentPage + 1);
                }
            }
        } else if (requestCode == AssetsPhotoUtils.REQUEST_DELETE_PHOTO) {
            // 处理 Android 11+ 删除确认
            if (resultCode == RESULT_OK && pendingDeletePosition != -1) {
                // The list may have changed since the delete started, so the saved index is
                // checked again.
                if (pendingDeletePosition < imageList.size()) {
                    imageList.remove(pendingDeletePosition);
                    // Every page after the removed one shifts down, so all pages are rebound.
                    imageAdapter.notifyDataSetChanged();
                    delStatus=true;
                    setResult(888, new Intent());
                    // 更新当前位置
                    if (!imageList.isEmpty()) {
                        // Deleting index 4 of 5 leaves 4 photos and moves to index 3. Deleting
                        // index 2 stays on index 2, which now shows the photo that followed.
                        if (pendingDeletePosition >= imageList.size()) {
                            currentPosition = imageList.size() - 1;
                        } else {
                            currentPosition = pendingDeletePosition;
                        }
                        viewPager.setCurrentItem(currentPosition, false);
                    }
                }
                // Cleared on success here and on cancel below, so a later result cannot remove the
                // same index twice.
                pendingDeletePosition = -1;
            } else {
                pendingDeletePosition = -1;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_back){
            // Result 888 with an empty intent tells the caller that photos were deleted. A confirmed
            // delete sets it too, so any way out reports it.
            if(delStatus) {
                Intent resultIntent = new Intent();
                setResult(888, resultIntent);
            }
            finish();
        }else if(v.getId()==R.id.total_photo_layout){
            Intent intent=new Intent(this, TotalPhotoActivity.class);
            startActivityForResult(intent, REQUEST_TOTAL_PHOTO);
        }else if(v.getId()==R.id.del_layout){
            // currentPosition can be past the loaded photos after a jump request, so it is checked
            // before indexing.
            if (!imageList.isEmpty() && currentPosition < imageList.size()) {
                AssetsPhotoUtils.PhotoItem currentItem = imageList.get(currentPosition);
                Uri uriToDelete = currentItem.uri;

                // 设置待删除位置
                pendingDeletePosition = currentPosition;

                // The position is saved before the call, so the confirmation result on API 30+
                // knows which entry to remove.
                AssetsPhotoUtils.deletePhoto(this, uriToDelete);
                // Android 11以下直接处理删除
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Below API 30 the entry is removed right away, with no confirmation round
                    // trip.
                    imageList.remove(currentPosition);
                    imageAdapter.notifyDataSetChanged();
                    delStatus=true;
                    setResult(888, new Intent());
                    // 更新当前位置
                    if (!imageList.isEmpty() && currentPosition >= imageList.size()) {
                        currentPosition = imageList.size() - 1;
                        viewPager.setCurrentItem(currentPosition, false);
                    }
                }
                // Android 11+ 需要在 onActivityResult 中处理
            }
        }
    }

    // ViewPager2 适配器
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_preview_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            // Pages bind straight from imageList, and the check skips a position the list no
            // longer has.
            if (position < imageList.size()) {
                AssetsPhotoUtils.PhotoItem photoItem = imageList.get(position);
                holder.imageView.setImageURI(photoItem.uri);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows imageList, so every change to the list needs a matching notify
            // call, which loadImages and both delete paths make.
            return imageList.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image_preview);
            }
        }
    }
}
