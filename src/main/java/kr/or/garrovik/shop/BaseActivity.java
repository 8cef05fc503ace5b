package kr.or.garrovik.shop;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 앱 액티비티 공통 부모
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * 마켓의 이 앱 페이지로 이동
     */
    public void goMarket() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * 웹뷰를 다이얼로그로 보여준다
     */
    public void webViewShowDialog(WebView view) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.show();
    }
}
