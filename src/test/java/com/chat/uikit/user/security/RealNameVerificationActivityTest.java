package com.chat.uikit.user.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chat.base.StandIn;
import com.chat.uikit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Real-name verification against the API stand-in, opened as the security settings open it. */
@RunWith(RobolectricTestRunner.class)
public class RealNameVerificationActivityTest {
    @Test
    public void submittedNameAndIdNumberVerifyTheAccount() throws Exception {
        StandIn.login("u_real_name");
        RealNameVerificationActivity activity = Robolectric.buildActivity(RealNameVerificationActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.statusTv);
        // The submit button is enabled only after the status has loaded.
        StandIn.until(() -> activity.findViewById(R.id.submitBtn).isEnabled());
        assertEquals("未认证", status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.formLayout).getVisibility());

        // A name under two characters is refused before anything is asked or sent.
        ((EditText) activity.findViewById(R.id.realNameEt)).setText(" 张 ");
        ((EditText) activity.findViewById(R.id.idNumberEt)).setText("11010519491231002x");
        activity.findViewById(R.id.submitBtn).performClick();
        // Runs the main-looper tasks that are pending, so any toast the tap posted is shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.real_name_invalid), ShadowToast.getTextOfLatestToast());
        // No dialog means nothing was asked before the refusal.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) activity.findViewById(R.id.realNameEt)).setText("张三丰");
        // The ID number typed earlier is still in its field, so only the name changes here.
        activity.findViewById(R.id.submitBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> "已认证".contentEquals(status.getText()));
        // The mask keeps the name's first character and puts one star for each of the other two.
        // The ID number keeps its first three and last four characters with eleven stars between,
        // and the lowercase x becomes "X": 3 + 11 + 4 = 18 characters.
        assertEquals("张**  110***********002X", ((TextView) activity.findViewById(R.id.identityTv)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.formLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.submitBtn).getVisibility());
        // The name field is emptied once verification succeeds.
        assertTrue(((EditText) activity.findViewById(R.id.realNameEt)).getText().toString().isEmpty());
    }
}
