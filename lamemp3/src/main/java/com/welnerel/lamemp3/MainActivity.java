/*
 * Demo screen for LameEncoder: holding the button records from the microphone to test.mp3 on
 * external storage, and releasing it stops recording. Each press opens a new FileOutputStream and
 * hands it to the encoder as its output. The handler closes the finished recording's stream and
 * prints the volume levels enabled here.
 */
package com.welnerel.lamemp3;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity{

    private LameEncoder lameEncoder;
    private File file;
    private FileOutputStream out;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The arguments follow init's order: input rate, output rate, bitrate, quality.
        lameEncoder=LameEncoder.getInstance(8000, 8000,8, 7);
        file=new File(Environment.getExternalStorageDirectory(),"test.mp3");
        // This must follow getInstance, because init turns volume reporting off again.
        lameEncoder.setOutVolume(true);
        // Created on the UI thread, so messages posted from the recording thread are handled
        // there.
        Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The encoder also closes a supplied stream by default. Closing a
                    // FileOutputStream that is already closed has no effect. The stream is the
                    // completed recording's, not one a later press opened.
                    case LameEncoder.HANDLER_RECORD_COMPLETED:
                        try {
                            ((FileOutputStream) msg.obj).close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LameEncoder.HANDLER_VOLUME:
                        System.out.println(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
        lameEncoder.setHandler(handler);
        findViewById(R.id.button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    try {
                        // Truncates test.mp3 on every press, so each recording replaces the
                        // previous one.
                        out=new FileOutputStream(file);
                        lameEncoder.setOutput(out);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    }
                    lameEncoder.startRecord();
                }else if(event.getAction()==MotionEvent.ACTION_UP){
                    // Only signals a stop; COMPLETED arrives later, once the encoder has flushed
                    // and written the last frames.
                    lameEncoder.stopRecord();
                }
                return false;
            }
        });
    }

}
