package com.chat.base.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.databinding.ChatSystemLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WKBaseActivityTest {
    public static class HookActivity extends WKBaseActivity<ChatSystemLayoutBinding> {
        final List<String> calls = new ArrayList<>();

        @Override protected ChatSystemLayoutBinding getViewBinding() { calls.add("binding"); return ChatSystemLayoutBinding.inflate(getLayoutInflater()); }
        @Override protected void setTitle(TextView titleTv) { calls.add("title"); titleTv.setText("标题"); }
        @Override protected String getRightTvText(TextView textView) { calls.add("rightText"); return "发布"; }
        @Override protected void initPresenter() { calls.add("presenter"); }
        @Override protected void initView() { calls.add("view"); }
        @Override protected void initListener() { calls.add("listener"); }
        @Override protected void initData() { calls.add("data"); }
        @Override protected void rightLayoutClick() { calls.add("rightClick"); }
    }

    @Test
    public void hooksRunInOrderAndTheRightButtonCallsRightLayoutClick() {
        HookActivity a = Robolectric.buildActivity(HookActivity.class).setup().get();
        assertEquals(Arrays.asList("binding", "title", "rightText", "presenter", "view", "listener", "data"), a.calls);
        assertEquals("标题", ((TextView) a.findViewById(R.id.titleCenterTv)).getText().toString());
        View right = a.findViewById(R.id.titleRightLayout);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("发布", ((TextView) a.findViewById(R.id.titleRightTv)).getText().toString());
        right.performClick();
        assertEquals("rightClick", a.calls.get(a.calls.size() - 1));
        // While loading, the right button is off and shows the spinner.
        a.showTitleRightLoading();
        assertFalse(right.isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.titleRightPb).getVisibility());
    }
}
