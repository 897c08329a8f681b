/*
 * Gives each subclass screen a shared title bar. onCreate asks the subclass for its binding,
 * places the binding's root under the bar in a vertical LinearLayout, and fills the bar's right
 * slot from the getRightTvText and getRightIvResourceId hooks. The right-slot views are kept in
 * fields so the loading, enabling and showing helpers can change them later; those helpers work
 * only after onCreate has run. wkVBinding is set before any init hook, so every hook may use it.
 */
package com.chat.base.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.base.R;
import com.chat.base.utils.WKToastUtils;

/**
 * Screen base: the binding under a title bar, then initPresenter, initView, initListener and
 * initData in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    /**
     * Null until onCreate assigns it from getViewBinding.
     */
    protected VB wkVBinding;
    private View rightLayout;
    private TextView rightTv;
    private ImageView rightIv;
    private ProgressBar rightPb;

    protected abstract VB getViewBinding();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated without being attached to a parent, because its root is
        // added to the new LinearLayout below.
        wkVBinding = getViewBinding();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.wk_title_bar_layout, root, true);
        // Height 0 with weight 1 makes the binding's root take all the height left under the title
        // bar.
        root.addView(wkVBinding.getRoot(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Back goes through scrollToFinishActivity so subclasses can change what it does.
        findViewById(R.id.backIv).setOnClickListener(v -> scrollToFinishActivity());
        rightLayout = findViewById(R.id.titleRightLayout);
        rightTv = findViewById(R.id.titleRightTv);
        rightIv = findViewById(R.id.titleRightIv);
        rightPb = findViewById(R.id.titleRightPb);
        // The default setTitle ignores the centre title view; subclasses override it to keep or
        // fill that view.
        setTitle((TextView) findViewById(R.id.titleCenterTv));
        String rightText = getRightTvText(rightTv);
        // With empty text, the right text and layout keep the visibility set in the title bar
        // layout.
        if (!TextUtils.isEmpty(rightText)) {
            rightTv.setText(rightText);
            rightTv.setVisibility(View.VISIBLE);
            rightLayout.setVisibility(View.VISIBLE);
        }
        int rightRes = getRightIvResourceId(rightIv);
        // A resource ID of 0 means no icon.
        if (rightRes != 0) {
            rightIv.setImageResource(rightRes);
            rightIv.setVisibility(View.VISIBLE);
        }
        // The listener is always set, but it does nothing unless rightLayoutClick is overridden.
        rightLayout.setOnClickListener(v -> rightLayoutClick());
        // Runs after setContentView, so the content view and the whole layout exist when the
        // insets listener is attached.
        applyWindowInsets();
        initPresenter();
        initView();
        initListener();
        initData();
    }

    protected void setTitle(TextView titleTv) {
    }

    protected String getRightTvText(TextView textView) {
        return "";
    }

    protected int getRightIvResourceId(ImageView imageView) {
        return 0;
    }

    protected void rightLayoutClick() {
    }

    protected void initPresenter() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    protected void initData() {
    }

    // Pads the screen by the system bars; screens drawing under them override this.
    protected void applyWindowInsets() {
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Example: a 24px status bar and a 48px navigation bar give top padding 24 and bottom
            // padding 48; each new insets pass sets the padding again.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    // The title bar's back ends the screen through here; call screens minimize instead.
    public void scrollToFinishActivity() {
        finish();
    }

    protected void showTitleRightView() {
        rightLayout.setVisibility(View.VISIBLE);
    }

    protected void showTitleRightLoading() {
        rightPb.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the text's space, so the bar does not shift while the
        // spinner shows; clicks stay disabled until hideTitleRightLoading.
        rightTv.setVisibility(View.INVISIBLE);
        rightLayout.setEnabled(false);
    }

    protected void hideTitleRightLoading() {
        rightPb.setVisibility(View.GONE);
        // The text comes back only if it has content.
        rightTv.setVisibility(TextUtils.isEmpty(rightTv.getText()) ? View.GONE : View.VISIBLE);
        rightLayout.setEnabled(true);
    }

    protected void setRightViewEnabled(boolean enabled) {
        rightLayout.setEnabled(enabled);
        rightTv.setEnabled(enabled);
    }

    protected void showToast(int resId) {
        WKToastUtils.getInstance().showToast(getString(resId));
    }

    protected void showToast(String msg) {
        WKToastUtils.getInstance().showToast(msg);
    }

    protected void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        // A default LinearLayoutManager lists items vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
