/*
 * Screen that steps the shared capture rotation in ScreenCapService by 90 degrees and stores a
 * no_show_rotate flag from a check box. Both values are written at once to the settings
 * preferences with commit. Finishing the screen also cancels the notification whose id is the
 * fix_rotate string resource.
 */
package com.zalletia.escreen;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tv.gazer.R;

public class RotateActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rotate_activity);
        findViewById(R.id.right).setOnClickListener(this);
        CheckBox cb = (CheckBox)findViewById(R.id.base_rotate_show);
        cb.setOnCheckedChangeListener(this);
        // The value is set after the listener is attached, so if the stored value differs from the
        // box's layout state, the listener fires and writes the same value back.
        cb.setChecked(readNoShowRotate(this));
    }
    
    private void saveBaseRotate() {
        getSharedPreferences("settings", MODE_PRIVATE).edit()
        .putInt("base_rotate", ScreenCapService.baseRotation).commit();
    }

    private void saveNoShowRotate(Context context, boolean noShow) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putBoolean("no_show_rotate", noShow).commit();
    }

    private boolean readNoShowRotate(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getBoolean("no_show_rotate", false);
    }
    
    @Override
    public void finish() {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.fix_rotate);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.right:
            ScreenCapService.baseRotation += 90;
            // Wraps at a full turn: 270 plus 90 gives 360, which becomes 0.
            if (ScreenCapService.baseRotation >= 360)  {
                ScreenCapService.baseRotation = 0;
            }
            saveBaseRotate();
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveNoShowRotate(this, isChecked);
    }
}
