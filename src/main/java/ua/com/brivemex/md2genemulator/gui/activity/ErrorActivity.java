package ua.com.brivemex.md2genemulator.gui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.brivemex.md2genemulator.R;

/**
 * The crash screen: shows the stack trace that the application's uncaught-exception handler sends
 * in EXTRA_ERROR.
 */
public class ErrorActivity extends AppCompatActivity {
    public static final String EXTRA_ERROR = "extra_error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        TextView errorText = findViewById(R.id.tv_error);
        errorText.setText(getIntent().getStringExtra(EXTRA_ERROR));
    }
}
