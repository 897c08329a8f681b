/*
 * Starts TabActivity the way the system would. The first test checks that the launcher intent of
 * the app resolves to it and that its list shows the seeded moments. The second starts it from a
 * group-voice notification Intent. The "join_group_voice" endpoint is replaced with a recorder, so
 * the test can count joins across a recreate and a later plain new intent.
 */
package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.base.endpoint.EndpointManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.telrenix.im.TelrenixApplication;
import stubs.api.SocialApi;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
    @Test
    public void launcherShowsTheStandInsMoments() throws Exception {
        SocialApi.reset(true);
        StandIn.login("u_me");
        Application app = RuntimeEnvironment.getApplication();
        // The test application must be the app's own class, so its start-up setup runs before the
        // activity is built.
        assertTrue(app instanceof TelrenixApplication);
        // Resolving the launch Intent through the package manager confirms that TabActivity is the
        // manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TabActivity.class.getName(), launch.getComponent().getClassName());
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.momentRv);
        // Waits for the adapter to be attached and filled with the three seeded moments before any
        // layout is done.
        StandIn.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Unspecified measure specs, then a 1080 × 4000 layout, so child rows exist to read the
        // first author's name from.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("陈默", ((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
    }

    @Test
    public void groupVoiceNotificationJoinsTheRoomOnce() throws Exception {
        StandIn.login("u_me");
        List<JSONObject> joined = new ArrayList<>();
        // Records each JSON payload handed to the endpoint instead of joining a real room.
        EndpointManager.getInstance().setMethod("join_group_voice", o -> joined.add((JSONObject) o));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("groupVoiceChannelId", "g_1")
                .putExtra("groupVoiceChannelType", (byte) 2).putExtra("groupVoiceChannelName", "家人群").putExtra("groupVoiceRoomName", "room_9");
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        // Recreating the activity keeps the same Intent; the count stays 1, so the join must not
        // run again on the new instance.
        controller.recreate();
        assertEquals(1, joined.size());
        // The payload carries room name, channel id, name and type, with the byte extra 2 written
        // as the number 2.
        assertEquals("{\"roomName\":\"room_9\",\"channelId\":\"g_1\",\"channelName\":\"家人群\",\"channelType\":2}", joined.get(0).toString());
        // A plain open from a message notification joins nothing.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), TabActivity.class));
        assertEquals(1, joined.size());
    }
}
