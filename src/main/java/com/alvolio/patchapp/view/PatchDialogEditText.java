package com.alvolio.patchapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Edit Text field that explicitly specifies the dialog mode, so we can use
 * to create custom rich-text log/reg dialogs
 */
public class PatchDialogEditText extends EditText {

    public PatchDialogEditText(Context context) {
        super(context);
    }

    public PatchDialogEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatchDialogEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The low byte holds the editor action. A DONE action is cleared by XOR with exactly those
        // bits, so it becomes SEND; other actions stay.
        int imeActions = outAttrs.imeOptions & 0xff;

        if (imeActions == EditorInfo.IME_ACTION_DONE) {
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
        }

        // With this flag set, Enter would not run the action, for example in a multi-line field.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        // Only outAttrs is changed. The connection from super is returned as is.
        return connection;
    }

}
