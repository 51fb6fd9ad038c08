/*
 * Shows one text screen whose content is picked by the integer "Type" extra of the launching
 * intent. TYPE_ABOUT clears the text, TYPE_AUTH shows a project description, and any other value
 * leaves the layout's own text in place; that includes the default 0 used when the extra is
 * absent. onCreate runs initUI before initData because initData writes into the view that initUI
 * looks up. onResume and onPause report the screen to StatService.
 */
package com.telmevia.emu.nes.activity.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.telmevia.emu.nes.mario.box.R;

public class AboutActivity extends Activity {

    public static final int TYPE_ABOUT = 1;
    public static final int TYPE_AUTH = 2;

    private TextView mAboutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initUI() {
        setContentView(R.layout.activity_about);
        mAboutText = (TextView) findViewById(R.id.about);
    }

    private void initData() {
        int type = getIntent().getIntExtra("Type", 0);
        switch (type) {
            case TYPE_ABOUT:
                mAboutText.setText("");
                break;
            case TYPE_AUTH:
                mAboutText.setText("\t\tDescription " +
                        "This project is based on sources, published by original Nesoid developer, who in turn used code of GPFCE, forked from FCEUltra, currently incarnation of which is known as FCEUX. Help and suggestions are welcome.");
                break;
            default:
                break;
        }
    }
}
