/*
 * Runs a full-screen barcode scan. onCreate pads the content for the system bars, sets the layout
 * and the status bar color, and starts decoding through a CaptureManager tied to the scanner view.
 * It then places two border images around the scan area once layout has measured the views. The
 * CaptureManager is created in onCreate, and the pause, resume, save-state and destroy callbacks
 * all forward to it, so it must exist before any of them runs. Key presses go to the scanner view
 * before default handling.
 */
package kr.or.garrovik.shop;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeActivity extends BaseActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    /**
     * Scales dp by densityDpi over the default density of 160 and truncates the result. At 480
     * dpi, 125 dp becomes 125 * 3 = 375 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * 바코드스캔 테두리 만
     */
    private void setBarcodeBorder() {
        // Heights are zero before the first layout pass, so the sizing waits for a global layout
        // callback.
        final RelativeLayout barcodeLayout = findViewById(R.id.barcode_ll);
        // 바코드스캔 박스 기준점 잡기 위해 뷰의 Y중앙을 구함
        barcodeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removes itself first so the margins are set only once. setLayoutParams
                        // requests a new layout, which would otherwise call this listener again.
                        barcodeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int cameraLayoutY = barcodeLayout.getHeight() / 2;

                        ImageView barcodeBorderUp = findViewById(R.id.barcode_border_up);
                        ImageView barcodeBorderDown = findViewById(R.id.barcode_border_down);

                        int imgHeight = barcodeBorderUp.getHeight() / 2;
                        // This is the top margin that centers the upper image vertically. For
                        // example, a 1200 px layout and an 80 px image give 600 - 40 = 560.
                        int imgMarginTop = cameraLayoutY - imgHeight;

                        // Converts 300 dp to pixels, rounding to the nearest value; at density 3.0
                        // this gives 900 px. This conversion uses density, while convertDpToPixel
                        // truncates.
                        int imgWidth = (int) (300 * getResources().getDisplayMetrics().density + 0.5f);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Raises the upper border 125 dp above the centered spot. With 560 and 375
                        // px, its top margin is 185.
                        params.topMargin = imgMarginTop - convertDpToPixel(125f, BarcodeActivity.this);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        barcodeBorderUp.setLayoutParams(params);

                        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(imgWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Lowers the lower border by the same 125 dp, giving 935 in that example,
                        // so the two tops are 250 dp apart.
                        params2.topMargin = imgMarginTop + convertDpToPixel(125f, BarcodeActivity.this);
                        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        barcodeBorderDown.setLayoutParams(params2);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 탑바, 바텀바 모두 패딩으로 적용.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returns the insets unconsumed, so child views still receive them.
            return insets;
        });



        setContentView(R.layout.activity_barcode);
        // 상태바 색상 지정
        Window window = getWindow();
        // setStatusBarColor has an effect only when this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));


        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // The capture manager is bound to the scanner view from the layout set just above.
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads scan options from the launching intent and restores any saved state before
        // decoding starts.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        findViewById(R.id.backBtn).setOnClickListener(view -> finish());

        // Runs last, so the listener is attached after setContentView has built barcode_ll.
        setBarcodeBorder();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // onKeyDown : 키가 눌러졌을 때
        // The scanner view gets each key first. Only keys it does not handle fall through to the
        // default behaviour.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the capture manager along with the activity, and onPause above pauses it to
        // match.
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the capture manager's state to the bundle that initializeFromIntent reads back in
        // onCreate.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void webViewShowDialog(WebView view) {
        super.webViewShowDialog(view);
    }
}
