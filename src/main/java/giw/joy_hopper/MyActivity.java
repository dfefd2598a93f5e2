/*
 * Hosts the game layout and on creation shows a dialog to pick one of three difficulties; the
 * chosen index goes into the static nanido, which GameView uses to index high scores, lives and
 * the difficulty label. The activity is stored in the static context, which GameView and Sound use
 * for file access and sound loading, so it must be set before any GameView is constructed. The
 * options menu opens an about dialog.
 */
package giw.joy_hopper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MyActivity extends Activity {
    public static int nanido = 0;
    public static String[] str_nanido = {"EASY", "NORMAL", "HARD"};
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // difficulty selection dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u30b2\u30fc\u30e0\u30e2\u30fc\u30c9\u3092\u9078\u3093\u3067\uff01");
        final Activity activity = this;
        builder.setItems(str_nanido, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // Item position 0, 1 or 2 becomes nanido; until an item is chosen nanido stays 0,
                // the EASY entry.
                nanido = pos;
                Toast.makeText(activity, "\u753b\u9762\u3092\u30bf\u30c3\u30c1\u3067\u30b2\u30fc\u30e0\u30b9\u30bf\u30fc\u30c8\uff01", Toast.LENGTH_SHORT).show();
                GameView.gmPlayTitle();
            }
        });
        builder.show();

        setContentView(R.layout.activity_my);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("Version 1.00");
                dlg.setMessage("Copyright SampleStudio");
                dlg.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
