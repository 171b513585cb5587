/*
 * Base of the forum form screens. A subclass names which input fields of the shared layout to
 * show, the button text and the server call. A press reads those fields in order, checks each, and
 * runs the call off the main thread; the response then decides whether the screen closes or shows
 * a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alasmarcompany.app.latest.fashion.trends.R;
import com.appyet.context.ApplicationContext;

import app.forum.api.ApiResults;
import app.ui.BackgroundTask;
import app.util.ErrorLogger;

/**
 * A forum form: shows its fields, refuses an empty one, sends them and closes with result 1 on
 * success; a failure shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    /**
     * Read from ARG_MODULE_ID, and 0 when the intent lacks it.
     */
    public long moduleId;

    /** The fields shown, in order. */
    public abstract int[] fields();

    public abstract int buttonText();

    public abstract ApiResults.ApiResponse<?> submit(String[] values) throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_form);
        for (int field : fields()) {
            // Only the listed views are made visible here; the others keep what the layout gives
            // them.
            findViewById(field).setVisibility(View.VISIBLE);
        }
        Button submit = findViewById(R.id.submit);
        submit.setText(buttonText());
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // values[i] matches fields()[i], which is the order submit reads, e.g. values[0]
                // is the recipient for a new conversation.
                int[] fields = fields();
                final String[] values = new String[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // Values are trimmed, so a field of only spaces counts as empty. The first
                    // empty field stops the loop and nothing is sent.
                    values[i] = ((EditText) findViewById(fields[i])).getText().toString().trim();
                    if (values[i].isEmpty()) {
                        Toast.makeText(ForumFormActivity.this, R.string.field_required, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                new SubmitTask().execute(values);
            }
        });
    }

    public class SubmitTask extends BackgroundTask<String, Void, ApiResults.ApiResponse<?>> {
        @Override
        public ApiResults.ApiResponse<?> doInBackground(String... values) {
            try {
                return submit(values);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResults.ApiResponse<?> result) {
            if (result != null && result.success) {
                // Result 1 tells the screen that started the form that it went through.
                setResult(1);
                finish();
            } else {
                // The server's message is used only when it is non-empty. A null response or a
                // blank message falls back to the standard error text.
                String message = result != null && result.message != null && result.message.length() > 0
                        ? result.message : getString(R.string.standard_error_message);
                Toast.makeText(ForumFormActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
