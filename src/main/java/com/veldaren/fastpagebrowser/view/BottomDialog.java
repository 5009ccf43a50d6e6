package com.veldaren.fastpagebrowser.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veldaren.fastpagebrowser.R;

/**
 * A dialog at the bottom of the screen with a message and two buttons.
 */
public class BottomDialog extends Dialog {

    public interface BottomDialogClickListener {
        void onClick(View view, BottomDialog dialog);
    }

    private BottomDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context mContext;
        private int mMessage;
        private int mPositiveText;
        private int mNegativeText;
        private BottomDialogClickListener mPositiveListener;
        private BottomDialogClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(int text, BottomDialogClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, BottomDialogClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public BottomDialog show(int layout) {
            final BottomDialog dialog = new BottomDialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(mMessage);
            bind(dialog, R.id.dialog_positive, mPositiveText, mPositiveListener);
            bind(dialog, R.id.dialog_negative, mNegativeText, mNegativeListener);
            dialog.show();
            return dialog;
        }

        private static void bind(final BottomDialog dialog, int id, int text, final BottomDialogClickListener listener) {
            Button button = dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(view, dialog);
                }
            });
        }
    }
}
