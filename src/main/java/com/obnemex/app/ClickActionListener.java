package com.obnemex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickActionListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                {
                    // Open the support bot, falling back to a hint if no app can handle the link
                    Context activity = (androidx.activity.m_2) this.target;
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://t.me/example_support_bot"));
                    Object result;
                    try {
                        activity.startActivity(intent);
                        result = D0.j_2.a;
                    } catch (Throwable e) {
                        result = a.a_2.u(e);
                    }
                    if (D0.f_2.a(result) != null) {
                        Toast.makeText(activity,
                                "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432 Telegram: @example_support_bot",
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            case 1:
                {
                    Q0.a_2 onClick = (Q0.a_2) this.target;
                    onClick.a();
                    return;
                }
            case 2:
                {
                    CompoundButton checkBox = (CheckBox) this.target;
                    checkBox.setChecked(!checkBox.isChecked());
                    return;
                }
            case 3:
                {
                    com.google.android.material.datepicker.w_2 picker = (com.google.android.material.datepicker.w_2) this.target;
                    picker.N0.setEnabled(picker.I().c());
                    picker.L0.toggle();
                    picker.A0 = picker.A0 == 1 ? 0 : 1;
                    picker.M(picker.L0);
                    picker.L();
                    return;
                }
            case 4:
                {
                    com.google.android.material.textfield.c_2 delegate = (com.google.android.material.textfield.c_2) this.target;
                    EditText editText = delegate.i;
                    if (editText != null) {
                        Editable text = editText.getText();
                        if (text != null) {
                            text.clear();
                        }
                        delegate.q();
                    }
                    return;
                }
            case 5:
                ((com.google.android.material.textfield.i_2) this.target).u();
                return;
            default:
                {
                    // Toggle password visibility while keeping the cursor position
                    com.google.android.material.textfield.v_2 delegate = (com.google.android.material.textfield.v_2) this.target;
                    TextView field = delegate.f;
                    if (field != null) {
                        int selectionEnd = field.getSelectionEnd();
                        TextView current = delegate.f;
                        if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            delegate.f.setTransformationMethod(null);
                        } else {
                            delegate.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        if (selectionEnd >= 0) {
                            delegate.f.setSelection(selectionEnd);
                        }
                        delegate.q();
                    }
                    return;
                }
        }
    }
}
