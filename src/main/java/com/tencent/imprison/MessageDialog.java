/*
 * Shows a title and message in a styled dialog with confirm and cancel buttons. Each button
 * reports true or false to the listener and then dismisses the dialog. The views are found only in
 * onCreate, so text changes made later through setTitleAndMsg appear only after loadData is called
 * again.
 */
package com.tencent.imprison;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MessageDialog extends Dialog {
    TextView title, msg;
    public TextView confirm, cancel;
    private String mTitle, mMsg;
    private MsgDialogListener mListener;

    /**
     * Only stores the strings. Once the dialog has been created, loadData must be called to show
     * them.
     */
    public void setTitleAndMsg(String title, String msg) {
        this.mTitle = title;
        this.mMsg = msg;
    }

    //载入数据
    public void loadData() {
        // The title and msg views are null until onCreate has run, so calling this earlier throws
        // a NullPointerException.
        title.setText(mTitle);
        msg.setText(mMsg);
    }

    public void setOnItemClickListener(MsgDialogListener mListener) {
        this.mListener = mListener;
    }

    public MessageDialog(Context context, MsgDialogListener mListener, String title, String msg) {
        // The msgDialog style is applied now, but the layout is inflated only in onCreate.
        super(context, R.style.msgDialog);
        this.mListener = mListener;
        this.mTitle = title;
        this.mMsg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_dialog);

        title = findViewById(R.id.tv_title);
        msg = findViewById(R.id.tv_msg);
        confirm = findViewById(R.id.tv_confirm);
        cancel = findViewById(R.id.tv_cancel);

        //数据载入
        loadData();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed. The dialog still closes, but no result is reported.
                if (mListener != null) {
                    mListener.OnMsgConfirmClick(true);
                }
                MessageDialog.this.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.OnMsgConfirmClick(false);
                }
                MessageDialog.this.dismiss();
            }
        });
    }

    /*确认/取消按钮的监听器*/
    public interface MsgDialogListener {
        public void OnMsgConfirmClick(boolean isConfirm);
    }
}
