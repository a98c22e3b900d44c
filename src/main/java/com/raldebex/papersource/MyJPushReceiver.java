package com.raldebex.papersource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.raldebex.papersource.utils.PreferencesUtils;

public class MyJPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 注册ID广播不做处理
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            System.out.println("=========收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            PreferencesUtils.putBoolean(context, "have_new_message", true);
            Intent broadcastIntent = new Intent("action_new_message");
            context.sendBroadcast(broadcastIntent);
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            System.out.println("=========收到了通知");
            PreferencesUtils.putBoolean(context, "have_new_message", true);
            Intent broadcastIntent = new Intent("action_new_message");
            context.sendBroadcast(broadcastIntent);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            System.out.println("用户点击打开了通知");
            Intent i = new Intent(context, MainActivity.class);  //打开自定义的Activity
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("jpush_open", true);
            context.startActivity(i);
        }
    }
}
