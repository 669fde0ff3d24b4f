/*
 * A dialog built only through its Builder: the builder collects the title, message and button, and
 * create loads the dialog_info layout and fills it in. Setters called after create do not change a
 * dialog already made.
 */
package com.evvemex.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A prompt with a title, a message and one button; back cancels it.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context) {
        super(context);
    }

    public static class Builder {
        /**
         * The builder's values are read only when create runs, so one builder can make several
         * dialogs with the same content.
         */
        private final Context _context;
        private CharSequence _title;
        private CharSequence _message;
        private CharSequence _buttonText;
        private View.OnClickListener _buttonListener;

        public Builder(Context context) {
            _context = context;
        }

        public Builder setTitle(CharSequence title) {
            _title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            _message = message;
            return this;
        }

        public Builder setButton(CharSequence text, View.OnClickListener listener) {
            _buttonText = text;
            _buttonListener = listener;
            return this;
        }

        public InfoDialog create() {
            final InfoDialog dialog = new InfoDialog(_context);
            // Android requires the window feature to be requested before setContentView and throws
            // otherwise.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info);
            dialog.setCancelable(true);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(_title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(_message);
            Button button = dialog.findViewById(R.id.dialog_button);
            button.setText(_buttonText);
            // The dialog is dismissed before the caller's listener runs, and a null listener just
            // closes it; the view passed on is the button.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (_buttonListener != null) _buttonListener.onClick(view);
                }
            });
            return dialog;
        }
    }
}
