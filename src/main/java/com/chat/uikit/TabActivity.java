package com.chat.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.endpoint.EndpointManager;
import com.chat.uikit.databinding.ActTabLayoutBinding;
import com.chat.uikit.fragment.SocialFragment;
import com.lorvevan.wukongim.entity.WKChannelType;

import org.json.JSONObject;

/**
 * Main screen: the tab content above ReferenceNavigationView. Notifications open it; a group voice
 * call notification also carries the room to join.
 */
public class TabActivity extends AppCompatActivity {
    private ActTabLayoutBinding wkVBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wkVBinding = ActTabLayoutBinding.inflate(getLayoutInflater());
        setContentView(wkVBinding.getRoot());
        // Only the tabs that exist get a menu item: the social tab (moments and feed).
        wkVBinding.bottomNavigation.inflateMenu(R.menu.tab_menu);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.tabContainer, new SocialFragment(), "social").commit();
        }
        joinGroupVoice(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        joinGroupVoice(intent);
    }

    // Extras of PushNotificationHelper.notifyGroupVoiceCall.
    private void joinGroupVoice(Intent intent) {
        String roomName = intent.getStringExtra("groupVoiceRoomName");
        if (TextUtils.isEmpty(roomName)) return;
        try {
            JSONObject data = new JSONObject();
            data.put("roomName", roomName);
            data.put("channelId", intent.getStringExtra("groupVoiceChannelId"));
            data.put("channelName", intent.getStringExtra("groupVoiceChannelName"));
            data.put("channelType", intent.getByteExtra("groupVoiceChannelType", WKChannelType.GROUP));
            EndpointManager.getInstance().invoke("join_group_voice", data);
        } catch (Exception ignored) {
        }
        // Handled once; a recreated screen must not join again.
        intent.removeExtra("groupVoiceRoomName");
    }
}
