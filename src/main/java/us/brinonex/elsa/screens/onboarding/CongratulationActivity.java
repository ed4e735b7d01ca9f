/*
 * Shows a congratulation layout whose continue control opens TrialActivity and closes this screen.
 * The sign.in.screen.key boolean from the launching intent is passed on unchanged, or as false
 * when it is absent.
 */
package us.brinonex.elsa.screens.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.base.ScreenBase;

public class CongratulationActivity extends ScreenBase implements View.OnClickListener {

    @Override
    public String getScreenIdentifier() {
        return "Elsa Congratulation Screen";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_continue:
                Intent intent = new Intent(this, TrialActivity.class);
                intent.putExtra("sign.in.screen.key", getIntent().getBooleanExtra("sign.in.screen.key", false));
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing back on
                // TrialActivity does not return here.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elsa_conquered_three_level);
        // The continue control is cast to TextView, which works whether the layout declares a
        // TextView or a Button, since Button extends TextView.
        TextView btnFinish = (TextView) findViewById(R.id.bt_continue);
        btnFinish.setOnClickListener(this);
    }

}
