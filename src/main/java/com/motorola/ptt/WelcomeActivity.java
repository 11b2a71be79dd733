package com.motorola.ptt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * First screen until the legal text is accepted: a short welcome and a button that opens
 * EulaActivity (whose Cancel comes back here). Back leaves the app.
 */
public class WelcomeActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView text = new TextView(this);
        text.setText(R.string.shell_welcome_text);
        layout.addView(text);

        Button start = new Button(this);
        start.setText(R.string.shell_welcome_start);
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, EulaActivity.class));
                finish();
            }
        });
        layout.addView(start);

        setContentView(layout);
    }
}
