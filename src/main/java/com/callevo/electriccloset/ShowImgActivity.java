/*
 * Decodes showimg.png from the external storage root at full size into one ImageView, and shows an
 * alert message if decoding fails. A tap on the image closes the screen.
 */
package com.callevo.electriccloset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.callevo.electriccloset.appmsg.AppMsg;

import java.io.File;

/**
 * 全屏查看电房图片: 调用方先把图片存为外部存储根目录下的showimg.png再启动本页, 点击图片关闭.
 */
public class ShowImgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_img);

        ImageView imgshow = (ImageView) findViewById(R.id.img_showimg);
        File f = new File(Environment.getExternalStorageDirectory().toString(), "showimg.png");
        // decodeFile returns null for a missing or non-image file, which leads to the alert
        // branch; the file is left in place.
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (bitmap != null) {
            imgshow.setImageBitmap(bitmap);
        } else {
            AppMsg.makeText(this, "图片读取失败", AppMsg.STYLE_ALERT).show();
        }
        imgshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
