/*
 * Edits one MarkOptionModel received in the "model" extra and hands it back as an activity result.
 * It also keeps a history of entered contents per model, saved through SPUtils as a JSON array
 * keyed by the model's code. onCreate loads that history, initView wires the title-bar buttons and
 * the history list, and resetData fills the inputs. Code -1 uses a single content field; any other
 * code uses a label field and a value field. Confirm writes the inputs into the model and returns
 * it with result code 4. Delete returns result code 120 only while the title reads "编辑自定义项".
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

public class EditWatermarkActivity extends AppCompatActivity {

    /**
     * Name of the SPUtils store that holds every model's history list.
     */
    public static final String BASE_LOCAL_PREFERENCES = "HistoryData";
    private TextView topTitle; //标题栏内容
    private ImageView backImg; //标题栏返回按钮
    private ImageView confirmImg; //标题栏确认按钮
    private ImageView deleteImg; //标题栏删除按钮
    private EditText titleInput;  //标题输入框
    private EditText valueInput; //内容输入框
    private EditText contentInput;
    private RecyclerView historyRecyclerView;
    private LinearLayout titleInputLayout; //信息项目
    private LinearLayout contentInputLayout; // 工程信息
    public MarkOptionModel currentModel = null; //编辑的Model
    /**
     * Recent contents for the current model's code, in insertion order.
     */
    public List<String> historyList = new ArrayList<>();
    private List<MarkOptionModel> markList;
    private HistoryAdapter historyAdapter;
    private NewSettingAdapter settingAdapter;
    private SPUtils spUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_watermark);

        ImmersionBar.with(this)
                .transparentStatusBar()
                .init();

        spUtils = new SPUtils(this,BASE_LOCAL_PREFERENCES);

        // The "model" extra is required: every later step reads currentModel's code.
        currentModel = (MarkOptionModel) getIntent().getSerializableExtra("model");

        // The storage key is the code as a string, so code 3 uses "3". When parsing yields null,
        // an empty list is used instead.
        String jsonStr =  spUtils.getString(String.valueOf(currentModel.code));
        historyList = JSON.parseObject(jsonStr, List.class);

        if (historyList == null) {
            historyList = new ArrayList<>();
        }

        markList = new ArrayList<>();
        // initView must run before resetData, because resetData writes into the views it finds.
        initView();
        resetData();
    }

    private void initView(){
        titleInputLayout = findViewById(R.id.title_input_layout);
        contentInputLayout = findViewById(R.id.content_input_layout);
        titleInput = findViewById(R.id.title_edit_text);
        valueInput = findViewById(R.id.value_et);
        contentInput = findViewById(R.id.content_edit_text);
        historyRecyclerView = findViewById(R.id.history_recycler_view);

        confirmImg = findViewById(R.id.navigationbar_rightImage);
        backImg = findViewById(R.id.navigationbar_leftImage);
        topTitle = findViewById(R.id.navigationbar_title);
        deleteImg = findViewById(R.id.navigationbar_delete);

        //返回按钮
        backImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        //删除按钮
        deleteImg.setOnClickListener(view->{
            // The title text set by resetData decides the outcome: only an item that already has a
            // label or content sends the model back with code 120. Otherwise the screen just
            // closes with no result.
            if (topTitle.getText().equals("编辑自定义项")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("model", currentModel);
                intent.putExtras(bundle);
                setResult(120, intent);
            }
            finish();
        });
        //确认按钮
        confirmImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String content;
                // For code -1, only the single content field is read and the label stays
                // unchanged.
                if (currentModel.getCode() == -1) {
                    content = contentInput.getText().toString();
                }
                else {

                    currentModel.setLabel(titleInput.getText().toString());
                    content = valueInput.getText().toString();
                }
                currentModel.setContent(content);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("model", currentModel);
                intent.putExtras(bundle);
                // finish only schedules closing, so the history update below still runs in this
                // click.
                setResult(4, intent);
                finish();

                if (historyList == null) {
                    historyList = new ArrayList<>();
                }
                //如果输入框有内容 & 当前的内容先前没有保存 则把内容保存下来
                boolean isSaved = false;
                // Exact, case-sensitive match: the same text is never stored twice.
                for (String each: historyList) {
                    if (each.equals(content)) {
                        isSaved = true;
                    }
                }

                // Empty content is never added to the history.
                if (content.length() != 0 && !isSaved) {
                    historyList.add(content);

                    String jsonStr = JSON.toJSONString(historyList);
                    // The whole list is written back under the code's key, replacing the earlier
                    // JSON.
                    spUtils.putString(String.valueOf(currentModel.code),jsonStr);
                }

                historyAdapter.notifyDataSetChanged();

            }
        });

        // The adapter is created after onCreate has loaded historyList, so it starts with the
        // saved entries.
        historyAdapter = new HistoryAdapter(historyList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(linearLayoutManager);
        historyRecyclerView.setAdapter(historyAdapter);

        historyAdapter.setOnItemClickInterface(new OnItemClickInterface<String>() {
            @Override
            public void onItemClick(View view, String model, int position) {
                (currentModel.getCode() == -1 ? contentInput : valueInput).setText(model);
            }

            @Override
            public void historyDeleteClick(String model, int position) {
                // Removes by the tapped row's position, saves the shorter list under the same key,
                // and then refreshes the adapter.
                historyList.remove(position);
                spUtils.putString(String.valueOf(currentModel.code),JSON.toJSONString(historyList));
                historyAdapter.setHistoryList(historyList);
                historyAdapter.notifyDataSetChanged();
            }
        });

    }
    //重新设置activity展示的内容
    private void resetData() {
        //当前选择的是编辑公司模块（自定义）
        if (currentModel.getCode() == -1) {
            titleInputLayout.setVisibility(View.GONE);
            contentInputLayout.setVisibility(View.VISIBLE);
            contentInput.setText(currentModel.getContent());
            topTitle.setText("工程名称");
        }
        else {
            titleInputLayout.setVisibility(View.VISIBLE);
            contentInputLayout.setVisibility(View.GONE);
            titleInput.setText(currentModel.getLabel());
            valueInput.setText(currentModel.getContent());
            //当前选择的是新建的自定义项目
            if ((currentModel.getLabel() == null || currentModel.getLabel().isEmpty()) && (currentModel.getContent() == null || currentModel.getContent().isEmpty())) {
                topTitle.setText("添加自定义项");
            }
            else {
                topTitle.setText("编辑自定义项");
            }
            // The delete button is shown only for models marked custom.
            deleteImg.setVisibility(currentModel.getCustom() ? View.VISIBLE : View.GONE);


        }
    }
}
