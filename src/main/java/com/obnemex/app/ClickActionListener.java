/*
 * Single click listener whose behaviour is picked by an integer action code, and target means
 * something different for each code. Code 0 expects an activity and opens the support bot link,
 * code 1 expects a Function0 and invokes it, and code 2 expects a CheckBox and flips it. Any other
 * code does nothing, and a target of the wrong type fails with ClassCastException when clicked.
 */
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

import androidx.activity.ComponentActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
                    Context activity = (ComponentActivity) this.target;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support_bot"));
                    Object result;
                    // startActivity throws when no installed app can handle the link. The catch
                    // turns that into a Result failure, so the click shows a long toast naming the
                    // bot instead of crashing.
                    try {
                        activity.startActivity(intent);
                        result = Unit.INSTANCE;
                    } catch (Throwable e) {
                        result = ResultKt.createFailure(e);
                    }
                    if (result instanceof Result.Failure) {
                        Toast.makeText(activity,
                                "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0432 Telegram: @example_support_bot",
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            case 1:
                {
                    Function0 onClick = (Function0) this.target;
                    onClick.invoke();
                    return;
                }
            case 2:
                {
                    CompoundButton checkBox = (CheckBox) this.target;
                    // Toggling through setChecked fires the box's own change listeners, just as a
                    // direct tap would.
                    checkBox.setChecked(!checkBox.isChecked());
                    return;
                }
        }
    }
}
