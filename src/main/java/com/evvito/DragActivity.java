/*
 * Edits two values kept in AppContext: the vertical seek bar sets obs and the text field sets
 * obsPrecise. Seek bar changes reach AppContext.obs one second after each move. The save button
 * writes obsPrecise, disables itself and two seconds later raises AppContext.isChangingObs. The
 * button comes back only when code elsewhere sends any message to the static saveDoneHandler.
 * While AppContext.isConnectPC is true, the seek bar is disabled.
 */
package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.SeekBar.VerticalSeekBar;
import com.evvito.context.AppContext;

public class DragActivity extends Activity {

    private Handler handler;
    private Runnable runnable;

    VerticalSeekBar verticalSeekBar = null;
    TextView vsProgress = null;
    public static Handler saveDoneHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zuli);
        final Button bt = (Button) findViewById(R.id.az_save);
        final EditText et = (EditText) findViewById(R.id.az_zuli);

        verticalSeekBar = (VerticalSeekBar) findViewById(R.id.vertical_Seekbar);
        vsProgress = (TextView) findViewById(R.id.vertical_sb_progresstext);
        if (AppContext.isConnectPC) {
            verticalSeekBar.setEnabled(false);

            Toast.makeText(this, getString(R.string.samplenotice), Toast.LENGTH_SHORT).show();
        } else {
            verticalSeekBar.setEnabled(true);
        }
        // Static and replaced on each onCreate, so a message reaches the newest screen's button.
        // It runs on the UI thread and ignores the message content.
        saveDoneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                bt.setClickable(true);
                bt.setText("保存");
            }
        };


        // The starting value is set before the listener is attached, so it triggers no callback
        // while handler is still null.
        verticalSeekBar.setProgress(AppContext.obs);
        vsProgress.setText(AppContext.obs + "%");
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                vsProgress.setText(progress + "%");


                // Each move posts its own delayed write and none is cancelled. A drag from 10 to
                // 30 writes every value passed and ends on 30 about a second after the last move.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        AppContext.obs = progress;

                    }
                };
                // 将runnable对象添加到主线程MessageQuene当中
                handler.postDelayed(runnable, 1000);

            }
        });

        // Must exist before the user can drag or save, because both listeners post to it.
        handler = new Handler();

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String obs = et.getText().toString();
                bt.setText("正在修改中");
                bt.setClickable(false);

                // Text that is not a whole number, or is too large for one, stores 0, as do zero
                // and negative values.
                try {
                    // For the input "  42 ", the trimmed text parses to 42 and is stored.
                    if (obs != null && !obs.trim().equals("") && Integer.parseInt(obs.trim()) > 0) {

                        AppContext.obsPrecise = Integer.parseInt(obs.trim());


                    } else {
                        AppContext.obsPrecise = 0;
                    }
                } catch (NumberFormatException e) {
                    AppContext.obsPrecise = 0;
                }
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        AppContext.isChangingObs = true;
                    }
                };
                // After 2 s the change is flagged, and the button stays disabled until saveDoneHandler
                // gets a message.
                handler.postDelayed(runnable, 2000);
            }
        });
    }
}
