/*
 * Offers a reusable single-field text editor: callers pass a "title", starting "content", optional
 * "inputType" and optional "count" limit, and get the edited text back as the activity result. The
 * back button returns RESULT_CANCELED with no data; the done button returns RESULT_OK with the
 * text under "content".
 */
package com.talromex.mway.mobilepartner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talromex.mway.mobilepartner.R;

public class InputActivity extends Activity implements View.OnClickListener{

    private EditText            etContent;
    private int count = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.input_view);
        final TextView textTitle = (TextView)super.findViewById(R.id.input_title);
        this.etContent = (EditText)super.findViewById(R.id.inputEditText);
        final ImageButton btnBack = (ImageButton)super.findViewById(R.id.backbtn);
        final ImageButton btnDone= (ImageButton)super.findViewById(R.id.doneBtn);
        
        String title = super.getIntent().getStringExtra("title");
        String content = super.getIntent().getStringExtra("content");
        
        // Missing extras become empty strings, so setText and the equals check below never receive
        // null.
        title = title == null ? "":title;
        content = content == null ? "":content;
        
        textTitle.setText(title);
        etContent.setText(content);
        if(!content.equals("")) {
            // Places the cursor after the existing text rather than at the start.
            etContent.setSelection(content.length());
        }
        
        //处理输入的类型
        int type = super.getIntent().getIntExtra("inputType", 0);
        // 0 means keep the input type from the layout; any other value replaces it and also turns
        // off single-line mode.
        if(type != 0) {
            etContent.setInputType(type);
            etContent.setSingleLine(false);
        }
        
        //处理限制字符数
        count = super.getIntent().getIntExtra("count", -1);
        // A count of 0 or less, or no extra at all, leaves the length unlimited; for count 20 the
        // filter stops input at 20 characters.
        if(count > 0){
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        }
        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.backbtn: {//返回
            // Cancelling sends no Intent, so the caller gets no data with the result.
            super.setResult(RESULT_CANCELED);
            super.finish();
        }break;
        case R.id.doneBtn: {//完成更改
            final String content = this.etContent.getText().toString();
            final Intent intent = new Intent();
            intent.putExtra("content", content);
            super.setResult(RESULT_OK, intent);
            super.finish();
        }break;
        default:
            break;
        }
        
    }
}
