/*
 * Builds a vertical layout of title, message and OK button in code. OK dismisses the dialog.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog that tells the tester something: a title, a text and an OK button that closes it.
 */
public class MessageDialog extends ApplauseDialog {

    public MessageDialog(Context context, int title, int message) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 dp converted to pixels and truncated by the cast. For example, at a
        // density of 1.5, 16 × 1.5 gives 24 px, and at a density of 2.0 it gives 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        content.addView(titleView);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        content.addView(messageView);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes the dialog and runs nothing else.
                dismiss();
            }
        });
        content.addView(ok);
        setContentView(content);
    }
}
